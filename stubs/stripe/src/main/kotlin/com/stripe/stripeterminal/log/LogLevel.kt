// Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.log.LogLevel (the level given to
// Terminal.initTerminal).
package com.stripe.stripeterminal.log

/**
 * Levels of log detail, from NONE to VERBOSE.
 */
enum class LogLevel {
    NONE,
    ERROR,
    WARNING,
    INFO,
    VERBOSE
}

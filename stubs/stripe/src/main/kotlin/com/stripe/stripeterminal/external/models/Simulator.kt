// Stand-in for the Stripe Terminal SDK's simulator settings (com.stripe.stripeterminal.external.models
// SimulatorConfiguration, SimulateReaderUpdate, SimulatedCard): which software update a simulated
// reader reports when it connects, and which test card it reads when it collects a payment.
package com.stripe.stripeterminal.external.models

enum class SimulateReaderUpdate {
    NONE,
    UPDATE_AVAILABLE,
    REQUIRED,
    RANDOM,
    LOW_BATTERY
}

class SimulatedCard(val testCardNumber: String)

class SimulatorConfiguration @JvmOverloads constructor(
    val update: SimulateReaderUpdate = SimulateReaderUpdate.NONE,
    val simulatedCard: SimulatedCard = SimulatedCard("4242424242424242")
)

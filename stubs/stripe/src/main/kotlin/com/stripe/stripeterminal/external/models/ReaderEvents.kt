// Stand-in for the Stripe Terminal SDK's reader event types (com.stripe.stripeterminal.external.models):
// ReaderSoftwareUpdate, ReaderDisplayMessage, ReaderEvent, ReaderInputOptions, BatteryStatus,
// DisconnectReason, ConnectionStatus and PaymentStatus, as a reader listener receives them.
package com.stripe.stripeterminal.external.models

/**
 * Reader event values as plain types with no behaviour beyond toString, which gives display
 * messages and input options as readable text, several options joined with " / ".
 */
class ReaderSoftwareUpdate(val version: String, val durationEstimate: String) {
    override fun toString(): String = "ReaderSoftwareUpdate(version=$version)"
}

enum class ReaderDisplayMessage(private val text: String) {
    RETRY_CARD("Retry card"),
    INSERT_CARD("Insert card"),
    INSERT_OR_SWIPE_CARD("Insert or swipe card"),
    SWIPE_CARD("Swipe card"),
    REMOVE_CARD("Remove card"),
    MULTIPLE_CONTACTLESS_CARDS_DETECTED("Multiple contactless cards detected"),
    TRY_ANOTHER_READ_METHOD("Try another read method"),
    TRY_ANOTHER_CARD("Try another card"),
    CARD_REMOVED_TOO_EARLY("Card removed too early");

    override fun toString(): String = text
}

enum class ReaderEvent {
    CARD_INSERTED,
    CARD_REMOVED
}

class ReaderInputOptions(val options: List<ReaderInputOption>) {
    enum class ReaderInputOption(private val text: String) {
        INSERT("Insert"),
        SWIPE("Swipe"),
        TAP("Tap");

        override fun toString(): String = text
    }

    override fun toString(): String = options.joinToString(" / ")
}

enum class BatteryStatus {
    UNKNOWN,
    CRITICAL,
    LOW,
    NOMINAL
}

enum class DisconnectReason {
    UNKNOWN,
    DISCONNECT_REQUESTED,
    POWERED_OFF,
    BLUETOOTH_DISABLED
}

enum class ConnectionStatus {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED
}

enum class PaymentStatus {
    NOT_READY,
    READY,
    WAITING_FOR_INPUT,
    PROCESSING
}

// Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.Reader: a card
// reader found by discovery. id is the reader's Stripe id (tmr_...), known once it is registered or
// connected; serialNumber and label identify it before that.
package com.stripe.stripeterminal.external.models

class Reader(
    val id: String?,
    val serialNumber: String?,
    val label: String?,
    val deviceType: DeviceType,
    val locationId: String? = null,
    val isSimulated: Boolean = true
) {
    enum class DeviceType {
        CHIPPER_2X,
        STRIPE_M2,
        WISEPAD_3,
        TAP_TO_PAY_DEVICE,
        ETNA
    }

    override fun toString(): String = "Reader(id=$id, serialNumber=$serialNumber, label=$label, deviceType=$deviceType)"
}

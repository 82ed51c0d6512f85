// Stand-in for the Stripe Terminal SDK's DiscoveryConfiguration and ConnectionConfiguration
// (com.stripe.stripeterminal.external.models): how to discover readers and how to connect to one.
package com.stripe.stripeterminal.external.models

import com.stripe.stripeterminal.external.callable.HandoffReaderListener
import com.stripe.stripeterminal.external.callable.MobileReaderListener
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener

sealed class DiscoveryConfiguration(val isSimulated: Boolean) {
    /** The phone's own NFC reader. */
    class TapToPayDiscoveryConfiguration(isSimulated: Boolean) : DiscoveryConfiguration(isSimulated)

    /** The reader the app itself runs on. */
    class HandoffDiscoveryConfiguration : DiscoveryConfiguration(false)

    /** timeout in seconds. */
    class UsbDiscoveryConfiguration(val timeout: Int = 0, isSimulated: Boolean) : DiscoveryConfiguration(isSimulated)

    /** timeout in seconds. */
    class BluetoothDiscoveryConfiguration(val timeout: Int = 0, isSimulated: Boolean) : DiscoveryConfiguration(isSimulated)
}

sealed class ConnectionConfiguration(val locationId: String?) {
    /**
     * autoReconnectOnUnexpectedDisconnect is never read by Terminal here, whereas the SDK
     * reconnects by itself after an unexpected disconnect when it is true.
     */
    class TapToPayConnectionConfiguration(
        locationId: String,
        val autoReconnectOnUnexpectedDisconnect: Boolean,
        val tapToPayReaderListener: TapToPayReaderListener
    ) : ConnectionConfiguration(locationId)

    class HandoffConnectionConfiguration(
        val handoffReaderListener: HandoffReaderListener
    ) : ConnectionConfiguration(null)

    class UsbConnectionConfiguration(
        locationId: String,
        val autoReconnectOnUnexpectedDisconnect: Boolean,
        val mobileReaderListener: MobileReaderListener
    ) : ConnectionConfiguration(locationId)

    class BluetoothConnectionConfiguration(
        locationId: String,
        val autoReconnectOnUnexpectedDisconnect: Boolean,
        val mobileReaderListener: MobileReaderListener
    ) : ConnectionConfiguration(locationId)
}

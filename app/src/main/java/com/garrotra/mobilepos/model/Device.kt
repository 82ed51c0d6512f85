package com.garrotra.mobilepos.model

/** This till as registered with the server; it may be used once status is "approved". */
data class Device(
    var id: String? = null,
    var business_id: String? = null,
    var name: String? = null,
    var device_type: String? = null,
    var type: String? = null,
    var service_type: String? = null,
    var device_token: String? = null,
    var device_id: String? = null,
    var status: String? = null,
    var disabled: Boolean = false
)

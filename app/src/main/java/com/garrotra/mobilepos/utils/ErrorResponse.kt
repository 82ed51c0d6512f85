package com.garrotra.mobilepos.utils

/**
 * Error body of a failed API call, read with Gson: {"message": "..."}.
 */
class ErrorResponse(var message: String? = null)

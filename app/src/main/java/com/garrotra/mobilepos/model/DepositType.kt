package com.garrotra.mobilepos.model

/** A kind of booking deposit. */
class DepositType

package com.garrotra.mobilepos.data.model

/** The server's answer to a postcode search. */
class Postcode

package com.garrotra.mobilepos.model

/** The restaurant of the business on the online ordering site. */
class Restaurant

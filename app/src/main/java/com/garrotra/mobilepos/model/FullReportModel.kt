package com.garrotra.mobilepos.model

/** The server's sales report. */
class FullReportModel

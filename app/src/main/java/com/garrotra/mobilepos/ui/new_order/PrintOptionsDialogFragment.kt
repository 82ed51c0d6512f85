package com.garrotra.mobilepos.ui.new_order

import androidx.fragment.app.DialogFragment

/**
 * Built by getInstancePrintOptions with the arguments printBillSetting and printAllSetting (SiteSetting as Gson JSON).
 * Nothing in the app shows it, and no member or layout of it is used.
 */
class PrintOptionsDialogFragment : DialogFragment()

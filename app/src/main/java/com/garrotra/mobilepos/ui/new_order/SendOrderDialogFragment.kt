package com.garrotra.mobilepos.ui.new_order

import androidx.fragment.app.DialogFragment

/**
 * Built by Context.getInstanceSendOrder with the four send-order settings as Gson JSON ("null" when a setting is missing).
 * Nothing in the app shows it, and no member or layout of it is used.
 */
class SendOrderDialogFragment : DialogFragment()

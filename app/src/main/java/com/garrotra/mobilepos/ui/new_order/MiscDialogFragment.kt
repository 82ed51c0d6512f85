package com.garrotra.mobilepos.ui.new_order

import androidx.fragment.app.DialogFragment

/**
 * Built by Context.getInstanceMiscOrder with the argument prepLocationList.
 * Nothing in the app shows it, and no member or layout of it is used.
 */
class MiscDialogFragment : DialogFragment()

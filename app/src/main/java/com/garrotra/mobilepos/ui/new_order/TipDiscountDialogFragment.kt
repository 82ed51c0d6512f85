package com.garrotra.mobilepos.ui.new_order

import androidx.fragment.app.DialogFragment

/**
 * Built by Context.getInstanceDiscount with the arguments title, isFromWhichTask, orderCharges, sub_total and grand_total.
 * Nothing in the app shows it, and no member or layout of it is used.
 */
class TipDiscountDialogFragment : DialogFragment()

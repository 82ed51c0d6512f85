/*
 * Finishes the payments that OrderPaymentManage records. The cheque path writes the split, the
 * payment and the order on the calling IO coroutine, then moves to the main thread. Every path
 * ends in the done dialog, and closing that dialog passes a method code (1 cash, 2 manual card, 3
 * cheque) and the order to the host's listener.
 */
package com.garrotra.mobilepos.ui.new_order

import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.openConfirmationDialogCOMMON
import com.garrotra.mobilepos.utils.openPaymentDoneDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Results of the payments OrderPaymentManage records itself (cash "1", manual card "2", cheque
 * "3"). Once the done dialog closes, the host hears onItemClick(method id, order) and reloads.
 */

/**
 * Runs on IO. Stores the cheque like a cash payment: the split's paid amount and the order's
 * total_paid are brought up to date, then the result is shown on the main thread.
 */
suspend fun saveChequePayment(orderPaymentManage: OrderPaymentManage, payment: OrderPayment) {
    val appDatabase = orderPaymentManage.appDatabase
    val order = orderPaymentManage.order
    // An id of zero or less means the payment is not tied to a split, so no split row is touched;
    // a split id that view cannot find is skipped the same way.
    if (payment._order_split_id > 0) {
        appDatabase.orderSplitDao().view(payment._order_split_id)?.let { split ->
            split.paid_amount = MyApp.ourInstance.roundTo(split.paid_amount + payment.amount)
            appDatabase.orderSplitDao().update(split)
        }
    }
    // The payment must be inserted before total_paid is read back, because that total is summed
    // from the stored payments of the order and would otherwise miss this one.
    appDatabase.orderPaymentDao().insert(payment)
    order.updated_at = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), PHP_DATE_TIME_FORMAT_ZULU)
    order.total_paid = appDatabase.orderPaymentDao().getTotalPaidAmount(payment._order_id)
    order.due_amount = orderPaymentManage.changeAmount
    appDatabase.orderDao().update(order)
    // The dialogs touch views, so they run on the main thread once every database write has
    // finished.
    withContext(Dispatchers.Main) {
        orderPaymentManage.progressBarDialog?.dismiss()
        showPaymentDone(orderPaymentManage, 3)
    }
}

/** The tendered amount and what was already paid come to more than the order total. */
fun showOverPaymentDialog(orderPaymentManage: OrderPaymentManage) {
    openConfirmationDialogCOMMON(
        orderPaymentManage.context, "Over payment",
        "The amount is more than the amount due. Please enter a smaller amount.", "", "Okay"
    )
}

/** The cash payment is saved: the done dialog shows the change due. */
fun showCashPaymentResult(orderPaymentManage: OrderPaymentManage) {
    showPaymentDone(orderPaymentManage, 1)
}

/** The card-family methods are loaded: the card options picker opens with them. */
fun applyPaymentMethodsOnMain(orderPaymentManage: OrderPaymentManage) {
    orderPaymentManage.cardTypeSelectionForPayment()
}

/**
 * The manual card payment is saved, and the done dialog reports it with method code 2.
 */
fun showManualPaymentResult(orderPaymentManage: OrderPaymentManage) {
    showPaymentDone(orderPaymentManage, 2)
}

/**
 * The listener is optional: with no listener set, closing the dialog only dismisses it and the
 * host is not told to reload.
 */
private fun showPaymentDone(orderPaymentManage: OrderPaymentManage, methodCode: Int) {
    orderPaymentManage.context.openPaymentDoneDialog(orderPaymentManage.changeAmount) {
        orderPaymentManage.onDismissClickListener?.onItemClick(methodCode, orderPaymentManage.order)
    }
}

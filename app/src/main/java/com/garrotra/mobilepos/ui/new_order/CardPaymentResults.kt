/*
 * Each handler first decides whether the payment succeeded and writes it through saveCardPayment
 * on the calling background dispatcher. It then switches to the main thread to dismiss the
 * progress dialog and report the result. saveCardPayment inserts the payment row before re-summing
 * the split and order totals, so both sums include it. The card-reader and MOTO-intent paths pass
 * a receipt model back through printUsingPaymentIntent; the charge path only shows a snack
 * message.
 */
package com.garrotra.mobilepos.ui.new_order

import com.garrotra.mobilepos.data.model.OrderPayment
import com.garrotra.mobilepos.ui.base.MyApp
import com.garrotra.mobilepos.utils.APPROVED
import com.garrotra.mobilepos.utils.CommonFunctions
import com.garrotra.mobilepos.utils.DECLINED
import com.garrotra.mobilepos.utils.LogUtils
import com.garrotra.mobilepos.utils.PHP_DATE_TIME_FORMAT_ZULU
import com.garrotra.mobilepos.utils.ToastUtils
import com.garrotra.mobilepos.utils.toNonNullString
import com.stripe.android.model.PaymentIntent
import com.stripe.stripeterminal.external.models.Charge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * Results of the card payments that OrderPaymentManage hands to Stripe: a card-reader payment
 * (method "9") and a MOTO payment (method "10"). They run on the IO dispatcher. For an order, an
 * approved payment is stored like the cash and manual ones (payment row, split and order totals);
 * an external payment has no order, so only the receipt model goes back to the host, which records it.
 */

private const val CARD_READER_METHOD_ID = "9"
/**
 * These ids are written as payment_method_id on the stored OrderPayment.
 */
private const val MOTO_METHOD_ID = "10"

/**
 * Called once the card-reader payment has been captured and re-read from Stripe as succeeded.
 * cardBrand and cardNumber (the last four digits) come from the capture.
 */
suspend fun handleStripeCardReaderResult(
    paymentIntent: PaymentIntent,
    orderPaymentManage: OrderPaymentManage,
    cardBrand: String,
    cardNumber: String,
    paymentSuccess: Boolean
) {
    // A null totalAmount is recorded and printed as 0.0.
    val amount = orderPaymentManage.totalAmount ?: 0.0f
    if (paymentSuccess && !orderPaymentManage.isFromExternalPayment) {
        saveCardPayment(orderPaymentManage, CARD_READER_METHOD_ID, "Card Reader", "Card Reader Payment", paymentIntent.id, amount)
    }
    // The handler runs on the IO dispatcher; the dialog and receipt calls touch views, so they run
    // on the main thread.
    withContext(Dispatchers.Main) {
        orderPaymentManage.progressBarDialog?.dismiss()
        // The receipt model is built for both outcomes, with APPROVED or DECLINED and the amount
        // formatted by MyApp.df.
        orderPaymentManage.printUsingPaymentIntent(
            paymentIntent, cardBrand, cardNumber, "Card Reader",
            if (paymentSuccess) APPROVED else DECLINED, MyApp.df.format(amount)
        )
    }
}

/**
 * Called with the PaymentIntent after the MOTO dialog confirmed it; amount is the amount the dialog
 * charged. Only a succeeded intent is recorded; any other status is reported as declined.
 */
suspend fun handleMotoPaymentIntent(paymentIntent: PaymentIntent, orderPaymentManage: OrderPaymentManage, amount: String) {
    // A null status becomes the text "null" and counts as declined.
    val paymentSuccess = paymentIntent.status.toString().contains("succeeded")
    // Example: "1,250.50" parses as 1250.5; text that does not parse falls back to totalAmount,
    // and then to 0.
    val paidAmount = amount.replace(",", "").toFloatOrNull() ?: orderPaymentManage.totalAmount ?: 0.0f
    if (paymentSuccess && !orderPaymentManage.isFromExternalPayment) {
        saveCardPayment(orderPaymentManage, MOTO_METHOD_ID, "MOTO", "MOTO Payment", paymentIntent.id, paidAmount)
    }
    withContext(Dispatchers.Main) {
        orderPaymentManage.progressBarDialog?.dismiss()
        if (!paymentSuccess) {
            ToastUtils.makeSnackToast(orderPaymentManage.activity, "Payment Declined")
        }
        // An order gets a receipt for an approved payment only; an external payment is recorded by
        // the host either way, as approved or declined.
        if (paymentSuccess || orderPaymentManage.isFromExternalPayment) {
            orderPaymentManage.printUsingPaymentIntent(
                paymentIntent,
                paymentIntent.paymentMethod?.card?.brand.toNonNullString(),
                paymentIntent.paymentMethod?.card?.last4.toNonNullString(),
                "MOTO",
                if (paymentSuccess) APPROVED else DECLINED,
                MyApp.df.format(paidAmount)
            )
        }
    }
}

/**
 * A MOTO payment reported as a Charge (amount in pence). A succeeded charge is recorded for the order.
 */
suspend fun handleMotoCharge(charge: Charge?, orderPaymentManage: OrderPaymentManage) {
    // The comparison ignores case, and a null charge counts as declined.
    val paymentSuccess = charge != null && charge.status.equals("succeeded", true)
    if (paymentSuccess && !orderPaymentManage.isFromExternalPayment) {
        // The amount is in pence: 1250 becomes 12.5.
        saveCardPayment(orderPaymentManage, MOTO_METHOD_ID, "MOTO", "MOTO Payment", charge!!.id, charge.amount / 100f)
    }
    withContext(Dispatchers.Main) {
        orderPaymentManage.progressBarDialog?.dismiss()
        // This path prints no receipt.
        ToastUtils.makeSnackToast(orderPaymentManage.activity, if (paymentSuccess) "Payment Approved" else "Payment Declined")
    }
}

/**
 * Stores one card payment for the order or split of this OrderPaymentManage and brings the split's
 * paid amount and the order's total_paid up to date. The Stripe id is the transaction id.
 */
private fun saveCardPayment(
    opm: OrderPaymentManage,
    methodId: String,
    methodName: String,
    mode: String,
    txnId: String?,
    amount: Float
) {
    val payment = OrderPayment()
    payment.payment_method_id = methodId
    payment.txn_id = txnId
    payment.updater_id = opm.myPreferences.getLoggedInUser()?.id
    payment.amount = amount
    payment.mode = mode
    payment.payment_method_name = methodName
    payment.order_id = opm.order_id
    // A null or empty server split id is stored as null.
    payment.order_split_id = if (opm.order_split_id.toNonNullString() == "") null else opm.order_split_id
    // Missing local ids become 0; a local split id of 0 means the payment is for the order as a
    // whole.
    payment._order_split_id = opm._order_split_id ?: 0
    payment._order_id = opm._order_id ?: 0
    payment.unique_id = opm.unique_id
    opm.appDatabase.orderPaymentDao().insert(payment)
    val orderSplitId = opm._order_split_id ?: 0
    // Only a positive local split id updates a split; whole-order payments skip this block.
    if (orderSplitId > 0) {
        val split = opm.appDatabase.orderSplitDao().view(orderSplitId)
        if (split != null) {
            // The split's paid amount is the sum of all its stored payments, including the one
            // just inserted, rounded through MyApp.df.
            split.paid_amount = MyApp.df.format(
                opm.appDatabase.orderPaymentDao().getSplitTotalPaidAmount(opm._order_id ?: 0, orderSplitId)
            ).toFloat()
            opm.appDatabase.orderSplitDao().update(split)
        }
    }
    opm.order.updated_at = CommonFunctions.convertMsToDesiredFormat(System.currentTimeMillis(), PHP_DATE_TIME_FORMAT_ZULU)
    // total_paid is re-summed from every stored payment of the order rather than incremented.
    opm.order.total_paid = opm.appDatabase.orderPaymentDao().getTotalPaidAmount(opm._order_id ?: 0)
    // due_amount takes the manager's changeAmount.
    opm.order.due_amount = opm.changeAmount
    opm.appDatabase.orderDao().update(opm.order)
    LogUtils.e("Card payment saved: $methodName $txnId $amount")
}

// Stand-in for stripe-android's com.stripe.android.Stripe: the client-side Stripe API with a
// publishable key. Talks to the Stripe stand-in server (system property mobilepos.stripe.url);
// results reach ApiResultCallback on the main thread. confirmPayment hands its result to the
// fragment's onActivityResult, which passes it to onPaymentResult, as with the SDK.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.stub.StubHttp

class Stripe(context: Context, private val publishableKey: String) {

    init {
        require(publishableKey.isNotBlank()) {
            "Invalid Publishable Key: You must use a valid Stripe API key to make a Stripe API request."
        }
        require(!publishableKey.startsWith("sk_")) {
            "Invalid Publishable Key: You are using a secret key instead of a publishable one."
        }
    }

    fun retrievePaymentIntent(clientSecret: String, callback: ApiResultCallback<PaymentIntent>) {
        run(callback) { retrieve(clientSecret) }
    }

    /** Checks the card (number, expiry, CVC) and creates a card PaymentMethod on Stripe. */
    fun createPaymentMethod(paymentMethodCreateParams: PaymentMethodCreateParams, callback: ApiResultCallback<PaymentMethod>) {
        run(callback) {
            val card = paymentMethodCreateParams.card
            StubHttp.cardError(card.number, card.expMonth, card.expYear, card.cvc)?.let { throw CardException(it) }
            val json = StubHttp.post(
                "payment_methods",
                mapOf(
                    "type" to "card",
                    "number" to card.number,
                    "exp_month" to card.expMonth.toString(),
                    "exp_year" to StubHttp.fullYear(card.expYear).toString(),
                    "cvc" to card.cvc
                ),
                publishableKey
            )
            val method = PaymentMethod.fromJson(json)
            if (method.id.isNullOrEmpty()) throw InvalidRequestException("Stripe returned no PaymentMethod id")
            // The card's brand and last four digits are known here even when Stripe leaves them out.
            PaymentMethod.remember(PaymentMethod(method.id, method.card ?: PaymentMethod.Card(StubHttp.brandOf(card.number), card.number.takeLast(4))))
        }
    }

    /**
     * Confirms the PaymentIntent with its payment method on Stripe, then delivers the outcome to
     * fragment.onActivityResult(PAYMENT_REQUEST_CODE, RESULT_OK, data) on the main thread.
     */
    fun confirmPayment(fragment: Fragment, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        // Confirms in a single request and never runs a next action such as 3D Secure
        // authentication, which stripe-android's confirmPayment opens in an activity before the
        // result comes back.
        StubHttp.background.execute {
            val data = Intent().putExtra(EXTRA_CLIENT_SECRET, confirmPaymentIntentParams.clientSecret)
            try {
                val id = StubHttp.intentIdOf(confirmPaymentIntentParams.clientSecret)
                    ?: throw InvalidRequestException("Invalid client secret")
                StubHttp.post(
                    "payment_intents/$id/confirm",
                    mapOf(
                        "client_secret" to confirmPaymentIntentParams.clientSecret,
                        "payment_method" to confirmPaymentIntentParams.paymentMethodId
                    ),
                    publishableKey
                )
            } catch (e: Exception) {
                data.putExtra(EXTRA_ERROR, e.message ?: e.javaClass.simpleName)
            }
            StubHttp.onMain {
                @Suppress("DEPRECATION")
                if (fragment.isAdded) fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data)
            }
        }
    }

    /**
     * True when requestCode and data are a confirmPayment result: then the callback gets the
     * PaymentIntent as Stripe now holds it, or the error of the confirmation (a decline).
     */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null || !data.hasExtra(EXTRA_CLIENT_SECRET)) return false
        val clientSecret = data.getStringExtra(EXTRA_CLIENT_SECRET).orEmpty()
        val error = data.getStringExtra(EXTRA_ERROR)
        run(callback) {
            if (error != null) throw CardException(error)
            PaymentIntentResult(retrieve(clientSecret))
        }
        return true
    }

    private fun retrieve(clientSecret: String): PaymentIntent {
        val id = StubHttp.intentIdOf(clientSecret) ?: throw InvalidRequestException("Invalid client secret")
        return PaymentIntent.fromJson(StubHttp.get("payment_intents/$id", mapOf("client_secret" to clientSecret), publishableKey), clientSecret)
    }

    private fun <T> run(callback: ApiResultCallback<T>, call: () -> T) {
        StubHttp.background.execute {
            val result = try {
                Result.success(call())
            } catch (e: Exception) {
                Result.failure(e)
            }
            StubHttp.onMain {
                result.fold({ callback.onSuccess(it) }, { callback.onError(it as Exception) })
            }
        }
    }

    /** A card was refused: by the checks here or by Stripe. */
    class CardException(message: String) : Exception(message)

    class InvalidRequestException(message: String) : Exception(message)

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        private const val EXTRA_CLIENT_SECRET = "com.stripe.android.client_secret"
        private const val EXTRA_ERROR = "com.stripe.android.error"
    }
}

// Stand-in plumbing shared by the Stripe Terminal SDK and stripe-android stand-ins: the HTTP calls to
// the Stripe stand-in server (base URL from the system property mobilepos.stripe.url), card checks,
// and handing callbacks to the main thread. Not part of either SDK's API.
package com.stripe.stub

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** An error answer of the Stripe server: HTTP status, message and Stripe error code. */
internal class StripeApiException(
    message: String,
    val status: Int,
    val code: String?,
    val declineCode: String?
) : Exception(message)

/**
 * Sends form-encoded GET and POST requests to a base URL taken from the system property
 * mobilepos.stripe.url, always ending in a slash and falling back to a local address; null
 * parameters are dropped and a non-empty key is sent as a Bearer token. A blank body parses as an
 * empty JSON object, while unparsable text, HTTP 400 or above, or an "error" field becomes a
 * StripeApiException. The card checks apply the Luhn sum, a brand chosen by number prefix, expiry
 * against the current calendar month, and a CVC of four digits for amex and three otherwise. Work
 * runs on a daemon cached thread pool, and callbacks are posted to the main looper.
 */
internal object StubHttp {
    const val DEFAULT_URL = "http://127.0.0.1:8085/stripe/"

    fun baseUrl(): String {
        val url = System.getProperty("mobilepos.stripe.url", DEFAULT_URL)!!
        return if (url.endsWith("/")) url else "$url/"
    }

    @Throws(IOException::class, StripeApiException::class)
    fun post(path: String, params: Map<String, String?>, key: String?): JSONObject =
        request("POST", baseUrl() + path, form(params), key)

    @Throws(IOException::class, StripeApiException::class)
    fun get(path: String, query: Map<String, String?>, key: String?): JSONObject {
        val q = form(query)
        return request("GET", baseUrl() + path + if (q.isEmpty()) "" else "?$q", null, key)
    }

    private fun form(params: Map<String, String?>): String =
        params.filterValues { it != null }.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }

    private fun request(method: String, url: String, body: String?, key: String?): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("Accept", "application/json")
            if (!key.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $key")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (e: org.json.JSONException) {
                throw StripeApiException("Invalid response from Stripe (HTTP $status)", status, null, null)
            }
            if (status >= 400 || json.has("error")) throw errorOf(json, status)
            return json
        } finally {
            conn.disconnect()
        }
    }

    private fun errorOf(json: JSONObject, status: Int): StripeApiException {
        val error = json.opt("error")
        if (error is JSONObject) {
            return StripeApiException(
                error.optString("message", "Stripe request failed (HTTP $status)"),
                status, error.optString("code").ifEmpty { null }, error.optString("decline_code").ifEmpty { null }
            )
        }
        val message = (error as? String) ?: json.optString("message").ifEmpty { "Stripe request failed (HTTP $status)" }
        return StripeApiException(message, status, null, null)
    }

    /** The PaymentIntent id is the part of its client secret before "_secret_". */
    fun intentIdOf(clientSecret: String): String? {
        val i = clientSecret.indexOf("_secret_")
        return if (i > 0) clientSecret.substring(0, i) else null
    }

    /** Minor units (pence) from a JSON amount. */
    fun amountOf(json: JSONObject): Long = json.optLong("amount", 0L)

    // ---- card checks ----

    fun luhnValid(number: String): Boolean {
        if (number.length < 12 || number.length > 19 || !number.all { it.isDigit() }) return false
        var sum = 0
        var double = false
        for (i in number.length - 1 downTo 0) {
            var d = number[i] - '0'
            if (double) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
            double = !double
        }
        return sum % 10 == 0
    }

    fun brandOf(number: String): String {
        val two = number.take(2).toIntOrNull() ?: 0
        val four = number.take(4).toIntOrNull() ?: 0
        return when {
            number.startsWith("4") -> "visa"
            two in 51..55 || four in 2221..2720 -> "mastercard"
            two == 34 || two == 37 -> "amex"
            number.startsWith("6011") || number.startsWith("65") || number.take(3).toIntOrNull() in 644..649 -> "discover"
            two == 36 || two == 38 || number.take(3).toIntOrNull() in 300..305 -> "diners"
            four in 3528..3589 -> "jcb"
            number.startsWith("62") -> "unionpay"
            else -> "unknown"
        }
    }

    /** Four-digit year from a year that may have been typed with two digits. */
    fun fullYear(year: Int): Int = if (year in 0..99) 2000 + year else year

    /** Null when the card may be used, otherwise the message Stripe gives for the fault. */
    fun cardError(number: String, expMonth: Int, expYear: Int, cvc: String?): String? {
        if (!luhnValid(number)) return "Your card number is incorrect."
        if (expMonth !in 1..12) return "Your card's expiration month is invalid."
        val year = fullYear(expYear)
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        if (year < thisYear || year > thisYear + 50) {
            return if (year < thisYear) "Your card has expired." else "Your card's expiration year is invalid."
        }
        if (year == thisYear && expMonth < now.get(Calendar.MONTH) + 1) return "Your card has expired."
        val cvcLength = if (brandOf(number) == "amex") 4 else 3
        if (cvc == null || cvc.length != cvcLength || !cvc.all { it.isDigit() }) return "Your card's security code is invalid."
        return null
    }

    // ---- threads ----

    val background: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "stripe-stub").apply { isDaemon = true }
    }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }
}

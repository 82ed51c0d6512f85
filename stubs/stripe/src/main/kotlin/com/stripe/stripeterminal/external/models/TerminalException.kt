// Stand-in for the Stripe Terminal SDK's com.stripe.stripeterminal.external.models.TerminalException:
// the error every Terminal callback reports, with an error code and a message.
package com.stripe.stripeterminal.external.models

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

// The app logs these with Gson().toJson(e). On a device Gson reads an exception's fields freely; on
// a desktop JVM (Robolectric) java.lang.Throwable's fields are closed to it, so the JSON form is
// named here: {"errorCode": ..., "errorMessage": ...}.
@JsonAdapter(TerminalException.JsonForm::class)
class TerminalException(
    val errorCode: TerminalErrorCode,
    val errorMessage: String,
    cause: Throwable? = null
) : Exception(errorMessage, cause) {

    enum class TerminalErrorCode {
        CANCEL_FAILED,
        NOT_CONNECTED_TO_READER,
        ALREADY_CONNECTED_TO_READER,
        LOCATION_SERVICES_DISABLED,
        INVALID_REQUIRED_PARAMETER,
        INVALID_CLIENT_SECRET,
        UNEXPECTED_OPERATION,
        READER_BUSY,
        CANCELED,
        DECLINED_BY_STRIPE_API,
        STRIPE_API_CONNECTION_ERROR,
        STRIPE_API_ERROR,
        CONNECTION_TOKEN_PROVIDER_ERROR
    }

    override fun toString(): String = "TerminalException($errorCode: $errorMessage)"

    internal class JsonForm : TypeAdapter<TerminalException>() {
        override fun write(out: JsonWriter, value: TerminalException?) {
            if (value == null) {
                out.nullValue()
                return
            }
            out.beginObject()
            out.name("errorCode").value(value.errorCode.name)
            out.name("errorMessage").value(value.errorMessage)
            out.endObject()
        }

        override fun read(reader: JsonReader): TerminalException? {
            var code = TerminalErrorCode.STRIPE_API_ERROR
            var message = ""
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "errorCode" -> code = TerminalErrorCode.valueOf(reader.nextString())
                    "errorMessage" -> message = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return TerminalException(code, message)
        }
    }
}

/*
 * Builds and caches one Retrofit client for the backend, then uses it to get card-reader
 * connection token secrets. The first read of retrofitInstance builds the OkHttp client and a
 * lenient Gson converter, and stores the results in gson and retrofit. Later reads reuse them.
 * createConnectionToken goes through that getter, makes a blocking call through InterfaceAPI, and
 * turns every failure into the Stripe Terminal ConnectionTokenException.
 */
package com.garrotra.mobilepos.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClientInstance {
    /**
     * Assigned only when retrofitInstance is first built, so it stays null before that.
     */
    var gson: Gson?=null
    var retrofit: Retrofit? = null
    var API_BASE_URL = "http://192.168.1.15/mobile-repair/api.php/"

    var garrotraBuild: Boolean = true
    fun garrotraBaseUrl() :String{
          // Reads the JVM system property mobilepos.backend.url and falls back to the fixed
          // default when it is unset; Retrofit rejects a base URL whose path does not end in a
          // slash.
          return System.getProperty("mobilepos.backend.url", "https://www.pos-backend.example/V2/public/")
    }


    /**
     * Built on first read and cached in retrofit; later reads return the same instance. The base
     * URL always comes from garrotraBaseUrl(), never from API_BASE_URL.
     */
    val retrofitInstance: Retrofit?
        get() {
            if (retrofit == null) {

                // Bodies carry payment data and connection token secrets, so only request lines are logged
                val interceptor = HttpLoggingInterceptor()
                interceptor.level = HttpLoggingInterceptor.Level.BASIC

                // Application interceptors run in the order added, so logging wraps
                // ConnectivityInterceptor and NetworkInterceptor. Each of connect, read and write
                // may take up to 120 seconds.
                val okHttpClient = OkHttpClient()
                    .newBuilder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .addInterceptor(ConnectivityInterceptor())
                    .addInterceptor(NetworkInterceptor())
                    .build()

                // Lenient parsing lets the converter accept JSON that strict Gson would reject.
                gson = GsonBuilder().setLenient().create()

                val builder = Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(garrotraBaseUrl())

                retrofit = builder.addConverterFactory(GsonConverterFactory.create(gson!!)).build()

            }
            return retrofit
        }

    /**
     * The property getter already compiles to getRetrofitInstance on the JVM, so JvmName renames
     * this function to avoid a signature clash, while Kotlin callers still use
     * getRetrofitInstance().
     */
    @JvmName("retrofitInstanceFun") fun getRetrofitInstance(): Retrofit? = retrofitInstance



    /**
     * execute() blocks, so call this off the main thread.
     */
    @Throws(ConnectionTokenException::class)
    internal fun createConnectionToken(s_location_id:String, businessId:String): String {
        try {
            val api: InterfaceAPI = retrofitInstance!!.create(InterfaceAPI::class.java)
            val response = api.getConnectionToken( s_location_id, businessId).execute()

            // execute() does not throw for non-2xx responses, so those land in the else branch,
            // together with a 2xx response that has a null body.
            return if (response.isSuccessful && response.body() != null) {
                response.body()!!.secret
            } else {
                throw ConnectionTokenException("Creating connection token failed")
            }
        } catch (e: IOException) {
            // I/O failures are wrapped with the cause kept; other exception types pass through
            // unchanged.
            throw ConnectionTokenException("Creating connection token failed", e)
        }

    }
}

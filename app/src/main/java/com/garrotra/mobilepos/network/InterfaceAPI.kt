/*
 * Declares the Retrofit endpoints the point-of-sale app calls, covering login and OTP sign-in,
 * device checks, settings, orders, tables, reservations, reports, payment links and a database
 * pull. When a Kotlin caller omits an argument, Kotlin fills in the default before Retrofit sees
 * the call, so defaults such as "1" or "admin" are actually sent. Query and field parameters that
 * default to "" are still sent as "name=". Only nullable ones set to null are dropped. Methods
 * taking @Url get their address from the caller, either absolute or relative to the base URL,
 * instead of a fixed path.
 */
package com.garrotra.mobilepos.network

import com.garrotra.mobilepos.data.model.DatabasePull
import com.garrotra.mobilepos.data.model.OnlineReservation
import com.garrotra.mobilepos.data.model.Order
import com.garrotra.mobilepos.data.model.PaymentIntentResponse
import com.garrotra.mobilepos.data.model.Postcode
import com.garrotra.mobilepos.data.model.Reservation
import com.garrotra.mobilepos.data.model.SalesReport
import com.garrotra.mobilepos.data.model.Table
import com.garrotra.mobilepos.model.Admin
import com.garrotra.mobilepos.model.Business
import com.garrotra.mobilepos.model.Device
import com.garrotra.mobilepos.model.FullReportModel
import com.garrotra.mobilepos.model.OrderExternalPayment
import com.garrotra.mobilepos.model.PaymentLink
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.RestaurantOrderResponse
import com.garrotra.mobilepos.model.RestaurantUser
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.model.User

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Retrofit interface. Each method only builds a Call, and nothing is sent until the caller runs
 * execute() or enqueue(). Paths with no leading slash resolve against the client's base URL.
 */
interface InterfaceAPI {

    /**
     * Each map entry becomes a form field, and each value is sent through toString(), so numbers
     * and booleans arrive as their text.
     */
    @FormUrlEncoded
    @POST("epos/users/login/")
    fun checkUserLogin(@FieldMap hashMap: HashMap<String, Any>) : Call<User>


    /**
     * A plain call sends nopaginate=1, which here and in the other list calls asks for the list
     * without paging.
     */
    @GET("epos/print-settings/")
    fun fetchPrintSetting(@Query("nopaginate") nopaginate : String = "1") : Call<ArrayList<PrintSetting>>


    /**
     * The date filters are sent only when non-null. If they are left out, the request carries just
     * nopaginate and reservation_status_id.
     */
    @GET("epos/reservations/")
    fun fetchBookingList(@Query("nopaginate") nopaginate : String = "1", @Query("reservation_status_id") reservation_status_id : String = "1",
                         @Query("from_date") from_date : String? = null, @Query("to_date") to_date : String? = null) : Call<ArrayList<Reservation>>

    /**
     * restaurant_id has no default and comes after defaulted parameters, so Kotlin callers must
     * pass it by name or supply every earlier argument.
     */
    @GET("epos/tiffintom/bookings/")
    fun fetchOnlineBookingList(@Query("nopaginate") nopaginate : String = "1", @Query("action") action : String = "ReservationListFillter",
                         @Query("from_date") from_date : String? = null, @Query("to_date") to_date : String? = null,
                         @Query("restaurant_id") restaurant_id : String) : Call<ArrayList<OnlineReservation>>

    /**
     * status travels in the form body while cancel_reason goes in the URL query. A null reason
     * leaves the query parameter out.
     */
    @FormUrlEncoded
    @POST("epos/tiffintom/bookings/{id}/change-status")
    fun cancelBookingOnline(@Path("id") id : String = "", @Field("status") status : String = "", @Query("cancel_reason") cancelReason : String? = null): Call<OnlineReservation>

    /**
     * Takes the same two query parameters as fetchBusinessList but parses the result as
     * SiteSetting.
     */
    @GET("epos/site-settings/")
    fun fetchSiteSettings(@Query("request_for") request_for : String = "admin", @Query("nopaginate") nopaginate : String = "1") : Call<MutableList<SiteSetting>>

    /**
     * Uses the api/ prefix rather than epos/ and sends no request_for.
     */
    @GET("api/site-settings/")
    fun fetchSiteSettingsRmsApi(@Query("nopaginate") nopaginate : String = "1") : Call<MutableList<SiteSetting>>

    @GET("epos/businesses/")
    fun fetchBusinessList(@Query("request_for") request_for : String = "admin", @Query("nopaginate") nopaginate : String = "1") : Call<MutableList<Business>>

    /**
     * device_token is always a form field, so an empty token is sent as "device_token=" rather
     * than left out.
     */
    @FormUrlEncoded
    @POST("epos/devices/validate/{device_id}")
    fun fetchAndValidateDevice(@Path("device_id") device_id : String, @Query("request_for") request_for : String = "admin", @Field("device_token") device_token : String = "") : Call<Device>

    /**
     * request_for goes in the URL while the map becomes the form body. Because request_for is
     * first and defaulted, Kotlin callers usually pass the map by name.
     */
    @FormUrlEncoded
    @POST("epos/login-with-otp/")
    fun checkSignIn(@Query("request_for") request_for : String = "admin", @FieldMap hashMap: HashMap<String, Any>) : Call<Admin>

    /**
     * This path has no trailing slash, unlike most list paths here.
     */
    @GET("epos/orders")
    fun fetchOnlineOrders(@Query("request_for") request_for : String = "admin", @Query("nopaginate") nopaginate : String = "1", @Query("screen") screen : String = "dashboard") : Call<List<Order>>

    /**
     * userLogout hits the same path. Only the declared response type differs.
     */
    @GET("epos/users/{userId}/logout")
    fun performUserLogout(@Path("userId") userId : String = "") : Call<ArrayList<PrintSetting>>

    /**
     * Retrofit throws IllegalArgumentException while building the request if this map holds a null
     * key or value.
     */
    @GET("epos/orders/latest")
    fun fetchOrders(@QueryMap requestParam: HashMap<String, String>): Call<ArrayList<Order>>

    /**
     * Path values are URL-encoded, so a "/" inside order_id becomes %2F and cannot add a path
     * segment. The default "" yields "epos/orders/".
     */
    @GET("epos/orders/{order_id}")
    fun fetchOrder(@Path("order_id") order_id : String = ""): Call<Order>

    /**
     * Every filter defaults to "", so a bare call sends
     * "shift_status=both&restaurant_id=&from_date=&to_date=".
     */
    @GET("epos/reports/")
    fun fetchReport(@Query("shift_status") shift_status : String = "both", @Query("restaurant_id") restaurant_id : String = "", @Query("from_date") from_date : String = "", @Query("to_date") to_date : String = "") : Call<FullReportModel>

    /**
     * Only shift_status and restaurant_id are sent here. There are no date filters.
     */
    @GET("epos/reports/full-report")
    fun fetchBetaReport(@Query("shift_status") shift_status : String = "both", @Query("restaurant_id") restaurant_id : String = "3") : Call<FullReportModel>

    /**
     * The address comes wholly from url, and the default "" resolves to the base URL itself. All
     * five filters travel as query parameters, and the request has no body.
     */
    @DELETE
    fun factoryReset(@Url url : String = "", @Query("business_id") business_id : String = "", @Query("device_id") device_id : String = "", @Query("device_name") device_name : String = "", @Query("sync_mode") sync_mode : String = "", @Query("user_id") user_id : String = "") : Call<JSONObject>

    /**
     * Takes the same four filters and defaults as fetchReport.
     */
    @GET("epos/reports/online-order")
    fun fetchOnlineReport(@Query("shift_status") shift_status : String = "both", @Query("restaurant_id") restaurant_id : String = "", @Query("from_date") from_date : String = "", @Query("to_date") to_date : String = "") : Call<FullReportModel>

    @GET("epos/users/")
    fun userList(@Query("nopaginate") nopaginate : String = "1") : Call<ArrayList<User>>

    /**
     * Retrofit throws while building the request if body holds a null key or value.
     */
    @FormUrlEncoded
    @POST("api/pg/payment-intent")
    fun createPaymentIntent(@FieldMap body : HashMap<String, String>) : Call<PaymentIntentResponse>

    /**
     * Takes the same kind of form map as createPaymentIntent but declares Any as its result type.
     */
    @FormUrlEncoded
    @POST("api/pg/payment-intent-capture")
    fun capturePaymentIntent(@FieldMap body : HashMap<String, String>) : Call<Any>

    /**
     * Sends the same request as performUserLogout.
     */
    @GET("epos/users/{userId}/logout")
    fun userLogout(@Path("userId") userId : String = "") : Call<JSONObject>

    /**
     * This POST has no body. All of its input is carried in the query string.
     */
    @POST("epos/database/pull")
    fun fetchDataPull(@Query("request_for") request_for : String = "admin", @Query("business_id") business_id : String = "") : Call<DatabasePull>

    /**
     * The Order is the request body. send_push and print default to "", so they still appear as
     * empty query parameters.
     */
    @POST("epos/orders/{order_id}/")
    fun uploadOrder(@Path("order_id") order_id : String = "", @Query("send_push") send_push: String = "", @Query("print") print: String = "", @Body order: Order) : Call<Order>

    /**
     * requestParam defaults to an empty map, which adds no query parameters to the given URL.
     */
    @GET
    fun fetchOnlineOrder(@Url url : String, @QueryMap requestParam: HashMap<String, String> = HashMap()) : Call<RestaurantOrderResponse>


    /**
     * The URL is used as given, with no extra parameters.
     */
    @GET
    fun callUnSyncOrderApi(@Url url: String) : Call<ArrayList<Order>>

    /**
     * Works like fetchOnlineOrder but as a POST. The map still goes into the query string, not a
     * body.
     */
    @POST
    fun readyToCollectMessage(@Url url : String, @QueryMap requestParam: HashMap<String, String> = HashMap()) : Call<RestaurantOrderResponse>

    /**
     * This POST sends neither a body nor any parameters.
     */
    @POST("epos/tables/")
    fun tableList() : Call<ArrayList<Table>>

    /**
     * This path keeps a trailing slash, while updateTableStatus posts to the same id without one.
     */
    @GET("epos/tables/{table_id}/")
    fun fetchTableById(@Path("table_id") table_id : String = "") : Call<Table>

    /**
     * The whole Table is sent as the request body.
     */
    @POST("epos/tables/{table_id}")
    fun updateTableStatus(@Path("table_id") table_id : String = "", @Body table: Table) : Call<Any>

    /**
     * The products-wise and products-category-wise calls take identical parameters, and both parse
     * into SalesReport lists.
     */
    @GET("epos/reports/products-wise/")
    fun fetchSalesReport(@Query("shift_status") shift_status : String = "both", @Query("restaurant_id") restaurant_id : String = "", @Query("from_date") from_date : String = "", @Query("to_date") to_date : String = "", @Query("nopaginate") nopaginate: String = "1") : Call<MutableList<SalesReport>>

    /**
     * An empty filter is sent as "name=" rather than left out.
     */
    @GET("epos/reports/products-category-wise/")
    fun fetchSalesCategoryWiseReport(@Query("shift_status") shift_status : String = "both", @Query("restaurant_id") restaurant_id : String = "", @Query("from_date") from_date : String = "", @Query("to_date") to_date : String = "", @Query("nopaginate") nopaginate: String = "1") : Call<MutableList<SalesReport>>

    /**
     * Creates a booking by posting to the collection path, while changeStatusEposBooking posts to
     * one id.
     */
    @POST("epos/reservations/")
    fun callBookingApi(@Body reservation: Reservation) : Call<Reservation>

    /**
     * The full Reservation is the body, so a status change sends the whole object, not just the
     * status.
     */
    @POST("epos/reservations/{id}")
    fun changeStatusEposBooking(@Path("id") id : String = "", @Body reservation: Reservation) : Call<Reservation>

    /**
     * request_for goes in the query while the Device is the body.
     */
    @POST("epos/devices/")
    fun saveDevice(@Query("request_for") request_for : String = "admin", @Body device: Device) : Call<Device>

    /**
     * resId has no default, so every caller must supply it.
     */
    @GET("epos/tiffintom/restaurants/{resId}")
    fun fetchRestaurantDetails(@Path("resId") resId: String) : Call<RestaurantUser>

    /**
     * The postcode is path-encoded, so a space inside it is sent as %20 and stays in one segment.
     */
    @GET("api/postcodes/find/{post_code}")
    fun searchPostcode(@Path("post_code") post_code: String = "") : Call<Postcode>

    /**
     * The OrderExternalPayment is sent as the request body.
     */
    @POST("epos/external-payments/")
    fun callExternalPaymentApi(@Body externalPayment: OrderExternalPayment) : Call<JSONObject>

    /**
     * user_id is placed in the path and id in the form body. They are separate arguments and are
     * never filled from each other.
     */
    @FormUrlEncoded
    @POST("epos/users/{user_id}/forget-password")
    fun changePasswordApi(@Path("user_id") user_id: String, @Field("password") password: String = "", @Field("id") id: String = "") : Call<User>

    /**
     * All three filters are query parameters, and each one left empty is sent as "name=".
     */
    @GET("epos/tiffintom/payment-message/")
    fun getRecentPaymentLinks(@Query("business_id") business_id: String = "", @Query("from_date") from_date: String = "", @Query("to_date") to_date: String = "") : Call<JSONObject>

    /**
     * The whole list is sent as a single body in one request.
     */
    @POST("epos/tables/status-bulk")
    fun uploadTablesStatusBulk(@Body tables: List<Table>) : Call<JSONObject>

    /**
     * Entries of body become form fields, under the same null-key and null-value rule as
     * createPaymentIntent.
     */
    @FormUrlEncoded
    @POST("epos/tiffintom/payment-message/")
    fun generatePaymentLink(@FieldMap body: HashMap<String, String>) : Call<PaymentLink>

    /**
     * Resending is a GET with nothing but the id in the path.
     */
    @GET("epos/tiffintom/payment-message/{id}/resend/")
    fun resendPaymentLink(@Path("id") id: String = "") : Call<JSONObject>

    /**
     * Both fields are always sent, even when they are empty.
     */
    @FormUrlEncoded
    @POST("api/pg/card-reader-connection-token")
    fun getConnectionToken(@Field("s_location_id") s_location_id: String = "", @Field("business_id") business_id: String = "") : Call<ConnectionToken>

    /**
     * distance has no default and is sent as the only form field. It is typed as text, so its
     * format is up to the caller.
     */
    @FormUrlEncoded
    @POST("epos/delivery-charges/calculate/")
    fun fetchDeliveryCharge(@Field("distance") distance: String): Call<JSONObject>
}

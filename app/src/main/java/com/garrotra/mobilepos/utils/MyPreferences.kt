/*
 * Stores the POS app's session and configuration in three private SharedPreferences files. The
 * main file holds the admin, device, printers, payment keys and site settings; the user file holds
 * staff tokens, role and permissions; the category file holds the category list. Objects are
 * written as Gson JSON strings and parsed again on every read, while flags, ids and plain strings
 * are stored as they are. Every write ends with apply(), so later reads see the new value at once
 * while the disk write finishes in the background. The auth-map and default-printer methods
 * combine several stored entries, such as the saved admin and business id, to build request
 * headers and pick a printer.
 */
package com.garrotra.mobilepos.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garrotra.mobilepos.data.model.Category
import com.garrotra.mobilepos.model.Admin
import com.garrotra.mobilepos.model.BusinessCardReader
import com.garrotra.mobilepos.model.DepositType
import com.garrotra.mobilepos.model.Device
import com.garrotra.mobilepos.model.EposUserPermission
import com.garrotra.mobilepos.model.PrintSetting
import com.garrotra.mobilepos.model.Printer
import com.garrotra.mobilepos.model.Restaurant
import com.garrotra.mobilepos.model.RestaurantUser
import com.garrotra.mobilepos.model.SiteSetting
import com.garrotra.mobilepos.model.User
import com.garrotra.mobilepos.ui.base.MyApp

import org.json.JSONObject

/**
 * Each instance opens its three files from the given Context; getSharedPreferences returns the
 * same object for a given name within a process, so separate instances see each other's writes.
 */
class MyPreferences(private val context: Context) {
    private val PREF_EPOS_MAIN = "EPOS_MAIN"
    private val PREF_USER = "EPOS_USER"
    private val PREF_CATEGORY = "EPOS_CATEGORY"
    /**
     * Holds most entries, including the admin tokens under x-token and x-refresh-token; the user
     * tokens have the same names but live in the separate user file.
     */
    private val prefMain: SharedPreferences = context.getSharedPreferences(PREF_EPOS_MAIN, Context.MODE_PRIVATE)
    /**
     * Used for staff-level entries only: tokens, merchant role, admin user name and permissions.
     */
    private val prefUser: SharedPreferences = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE)
    /**
     * Holds only the categories list.
     */
    private val prefCategory: SharedPreferences = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE)

    // Property forms of the getters below, for Kotlin callers that read them as properties.
    @get:JvmName("loggedInAdminProperty") val loggedInAdmin: Admin? get() = getLoggedInAdmin()
    /**
     * The JvmName renames are needed because a property named eposAdminPassword compiles to a
     * getter called getEposAdminPassword(), which would clash on the JVM with the function of that
     * name; each property only delegates to its function.
     */
    @get:JvmName("eposAdminPasswordProperty") val eposAdminPassword: String? get() = getEposAdminPassword()
    @get:JvmName("callerIdEnableStatusProperty") val callerIdEnableStatus: Boolean get() = getCallerIdEnableStatus()
    @get:JvmName("remoteDeviceEnableStatusProperty") val remoteDeviceEnableStatus: Boolean get() = getRemoteDeviceEnableStatus()
    @get:JvmName("defaultCardReaderProperty") val defaultCardReader: BusinessCardReader? get() = getDefaultCardReader()
    @get:JvmName("printSettingProperty") val printSetting: List<PrintSetting> get() = getPrintSetting()
    @get:JvmName("registeredDeviceProperty") val registeredDevice: Device? get() = getRegisteredDevice()
    @get:JvmName("orderSyncModeProperty") val orderSyncMode: String? get() = getOrderSyncMode()
    @get:JvmName("loggedInUserProperty") val loggedInUser: User? get() = getLoggedInUser()
    @get:JvmName("eposUserPermissionProperty") val eposUserPermission: EposUserPermission? get() = getEposUserPermission()
    @get:JvmName("businessIdProperty") val businessId: String? get() = getBusinessId()
    @get:JvmName("defaultPrinterProperty") val defaultPrinter: Printer? get() = getDefaultPrinter()
    /**
     * The setter is renamed as well, since setUserFCMToken(String?) already exists as a function.
     */
    @get:JvmName("userFCMTokenProperty") @set:JvmName("userFCMTokenProperty")
    var userFCMToken: String? get() = getUserFCMToken(); set(value) = setUserFCMToken(value)
    @get:JvmName("loggedInRestaurantProperty") val loggedInRestaurant: RestaurantUser? get() = getLoggedInRestaurant()
    /**
     * A property whose name starts with is keeps that name for its getter, so without the rename
     * its getter would clash with the isUbEnableStatus() function below.
     */
    @get:JvmName("isUbEnableStatusProperty") val isUbEnableStatus: Boolean get() = isUbEnableStatus()
    @get:JvmName("socketUrlProperty") val socketUrl: String get() = getSocketUrl()

    /**
     * Gson turns a null admin into the text null, which getLoggedInAdmin parses back to null, so
     * passing null in effect clears the saved admin.
     */
    fun saveLoggedInAdmin(admin: Admin?) {
        val editor = prefMain.edit()
        editor.putString("admin", Gson().toJson(admin))
        editor.apply()
    }

    /**
     * When toNonNullString of the stored text is empty, this returns null without parsing.
     * Otherwise Gson builds a new Admin on every call, so changes to the returned object are not
     * stored until saveLoggedInAdmin runs again.
     */
    fun getLoggedInAdmin(): Admin? {
        val adminJson = prefMain.getString("admin", null)
        return if (adminJson.toNonNullString() == "") null else Gson().fromJson(adminJson, Admin::class.java)
    }

    /**
     * Stored as given under epos_admin_pass; getEposAdminPassword returns null until a value is
     * saved.
     */
    fun saveEposAdminPassword(password: String?) {
        prefMain.edit().putString("epos_admin_pass", password).apply()
    }

    fun getEposAdminPassword(): String? {
        return prefMain.getString("epos_admin_pass", null)
    }

    /**
     * This flag and the remote device flag below both read back as false until they are saved.
     */
    fun saveCallerIdEnableStatus(enable: Boolean) {
        prefMain.edit().putBoolean("caller_id_enable", enable).apply()
    }

    fun getCallerIdEnableStatus(): Boolean {
        return prefMain.getBoolean("caller_id_enable", false)
    }

    fun saveRemoteDeviceEnableStatus(enable: Boolean) {
        prefMain.edit().putBoolean("remote_device_enable", enable).apply()
    }

    fun getRemoteDeviceEnableStatus(): Boolean {
        return prefMain.getBoolean("remote_device_enable", false)
    }

    fun saveDefaultCardReader(businessCardReader: BusinessCardReader?) {
        prefMain.edit().putString("default_card_reader", Gson().toJson(businessCardReader)).apply()
    }

    fun getDefaultCardReader(): BusinessCardReader? {
        // prefMain is declared non-null, so this let block always runs and its return gives the
        // result.
        prefMain?.let {
            val businessCardReaderJson = it.getString("default_card_reader", null)
            return if (businessCardReaderJson.toNonNullString() == "") {
                null
            } else {
                Gson().fromJson(businessCardReaderJson, BusinessCardReader::class.java)
            }
        }
        return null
    }

    fun savePrintSetting(printSettings: List<PrintSetting>?) {
        val editor = prefMain.edit()
        editor.putString("print_setting", Gson().toJson(printSettings))
        editor.apply()
    }

    /**
     * Returns an empty list rather than null when nothing is stored. The TypeToken keeps the
     * PrintSetting element type that Kotlin erases from the List, so Gson builds PrintSetting
     * objects instead of maps.
     */
    fun getPrintSetting(): List<PrintSetting> {
        val printSettingsJson = prefMain.getString("print_setting", null)
        val listType = object : TypeToken<List<PrintSetting>>() {}.type
        return if (printSettingsJson.toNonNullString() == "") {
            listOf()
        } else {
            Gson().fromJson(printSettingsJson, listType)
        }
    }

    /**
     * As with the admin, a null device is stored as the text null and reads back as null.
     */
    fun saveRegisteredDevice(device: Device?) {
        val editor = prefMain.edit()
        editor.putString("device", Gson().toJson(device))
        editor.apply()
    }

    fun getRegisteredDevice(): Device? {
        val deviceJson = prefMain.getString("device", null)
        return if (deviceJson.toNonNullString() == "") null else Gson().fromJson(deviceJson, Device::class.java)
    }

    fun saveOrderSyncMode(mode: String?) {
        val editor = prefMain.edit()
        editor.putString("order_sync_mode", mode)
        editor.apply()
    }

    fun getOrderSyncMode(): String? {
        // Falls back to manual until a mode is saved; saving null removes the key, which brings
        // that default back.
        return prefMain.getString("order_sync_mode", "manual")
    }

    fun saveBluetoothPrinter(printerName: String?) {
        val editor = prefMain.edit()
        editor.putString("bluetooth_printer_name", printerName)
        editor.apply()
    }

    fun getBluetoothPrinter(): String? {
        // Returns an empty string, not null, when no printer name is saved.
        return prefMain.getString("bluetooth_printer_name", "")
    }

    /**
     * A null user is stored as the text null and reads back as null.
     */
    fun saveLoggedInUser(user: User?) {
        val editor = prefMain.edit()
        editor.putString("user", Gson().toJson(user))
        editor.apply()
    }

    fun getLoggedInUser(): User? {
        val userJson = prefMain.getString("user", null)
        return if (userJson.toNonNullString() == "") null else Gson().fromJson(userJson, User::class.java)
    }

    /**
     * The string is stored as given, but getEposUserPermission parses it as EposUserPermission
     * JSON, so callers must pass JSON object text in that shape.
     */
    fun saveEposUserPermission(permission: String?) {
        val editor = prefUser.edit()
        editor.putString("permissions", permission)
        editor.apply()
    }

    fun getEposUserPermission(): EposUserPermission? {
        val permissionsJson = prefUser.getString("permissions", null)
        return if (permissionsJson.toNonNullString() == "") null else Gson().fromJson(permissionsJson, EposUserPermission::class.java)
    }

    fun saveBusinessId(business_id: String?) {
        val editor = prefMain.edit()
        editor.putString("business_id", business_id)
        editor.apply()
    }

    fun getBusinessId(): String? {
        return prefMain.getString("business_id", null)
    }

    /**
     * Kept under business_id_for_login, apart from business_id, so either one can be written
     * without changing the other.
     */
    fun saveForOfflineLoginBusinessId(business_id: String?) {
        val editor = prefMain.edit()
        editor.putString("business_id_for_login", business_id)
        editor.apply()
    }

    fun getForOfflineLoginBusinessId(): String? {
        return prefMain.getString("business_id_for_login", null)
    }

    /**
     * Kept under admin_offline, apart from the admin entry, so saving one leaves the other
     * unchanged.
     */
    fun saveForOfflineLoginLoggedInAdmin(admin: Admin?) {
        val editor = prefMain.edit()
        editor.putString("admin_offline", Gson().toJson(admin))
        editor.apply()
    }

    fun getForOfflineLoginLoggedInAdmin(): Admin? {
        val adminJson = prefMain.getString("admin_offline", null)
        return if (adminJson.toNonNullString() == "") null else Gson().fromJson(adminJson, Admin::class.java)
    }

    /**
     * The reservation file name and its URI are separate entries, so saving one leaves the other
     * as it was.
     */
    fun saveSelectedReservationFileName(reservation: String?) {
        val editor = prefMain.edit()
        editor.putString("selected_reservation_file_name", reservation)
        editor.apply()
    }

    fun getSelectedReservationFileName(): String? {
        return prefMain.getString("selected_reservation_file_name", null)
    }

    fun saveSelectedReservationFileUri(reservationUri: String?) {
        val editor = prefMain.edit()
        editor.putString("selected_reservation_file_uri", reservationUri)
        editor.apply()
    }

    fun getSelectedReservationFileUri(): String? {
        return prefMain.getString("selected_reservation_file_uri", null)
    }

    fun saveIsPrintBill(isPrint: Boolean) {
        val editor = prefMain.edit()
        editor.putBoolean("print_bill", isPrint)
        editor.apply()
    }

    fun isPrintBill(): Boolean {
        return prefMain.getBoolean("print_bill", false)
    }

    /**
     * Read back through getPullStatus, which returns false until this is called.
     */
    fun savePullStatus(saved: Boolean) {
        val editor = prefMain.edit()
        editor.putBoolean("pulled", saved)
        editor.apply()
    }

    fun saveWifiConnectionId(wifi_connection_id: String?) {
        val editor = prefMain.edit()
        editor.putString("wifi_connection_id", wifi_connection_id)
        editor.apply()
    }

    fun getWifiConnectionId(): String? {
        // Falls back to a fixed default when no id has been saved.
        return prefMain.getString("wifi_connection_id", "192.168.1.86")
    }
    /**
     * Reads false until setSunmiEnabled stores true.
     */
    fun isSunmiEnabled():Boolean{
        return prefMain.getBoolean("sunmi_printer_enable",false)
    }

    fun setSunmiEnabled(sunmi_enabled: Boolean) {
        val editor = prefMain.edit()
        editor.putBoolean("sunmi_printer_enable", sunmi_enabled)
        editor.apply()
    }

    fun getPullStatus(): Boolean {
        return prefMain.getBoolean("pulled", false)
    }

    /**
     * Admin tokens go to the main file and user tokens to the user file, under the same key names;
     * a null token removes that key.
     */
    fun saveAdminTokens(xToken: String?, rToken: String?) {
        val editor = prefMain.edit()
        editor.putString("x-token", xToken)
        editor.putString("x-refresh-token", rToken)
        editor.apply()
    }

    fun saveUserTokens(xToken: String?, rToken: String?) {
        val editor = prefUser.edit()
        editor.putString("x-token", xToken)
        editor.putString("x-refresh-token", rToken)
        editor.apply()
    }

    fun saveMerchantRole(role: Int) {
        val editor = prefUser.edit()
        editor.putInt("merchant_role", role)
        editor.apply()
    }

    fun getMerchantRole(): Int {
        // Returns 0 when no role has been saved.
        return prefUser.getInt("merchant_role", 0)
    }

    fun saveUserNameAdmin(usernameAdmin: String?) {
        val editor = prefUser.edit()
        editor.putString("user_name_admin", usernameAdmin)
        editor.apply()
    }

    fun getUserNameAdmin(): String? {
        // Returns an empty string when nothing is saved.
        return prefUser.getString("user_name_admin", "")
    }

    /**
     * This flag and the admin flag below are independent booleans, and each is false until set.
     */
    fun userLoggedInWithoutInternet(saved: Boolean) {
        val editor = prefMain.edit()
        editor.putBoolean("login_without_internet", saved)
        editor.apply()
    }

    fun isUserLoginWithoutInternet(): Boolean {
        return prefMain.getBoolean("login_without_internet", false)
    }

    fun adminLoggedInWithoutInternet(saved: Boolean) {
        val editor = prefMain.edit()
        editor.putBoolean("admin_login_without_internet", saved)
        editor.apply()
    }

    fun isAdminLoginWithoutInternet(): Boolean {
        return prefMain.getBoolean("admin_login_without_internet", false)
    }

    /**
     * Reads any key from the main file; getAdminAuthToken calls it with x-token and
     * x-refresh-token.
     */
    fun getAdminToken(key: String?): String? {
        return prefMain.getString(key, null)
    }

    fun getUserToken(key: String?): String? {
        return prefUser.getString(key, null)
    }

    /**
     * Gson builds the list from Category JSON, but it is typed as List<Any>, so callers must cast
     * the elements. Unlike getPrintSetting, this returns null when nothing is stored.
     */
    fun getCategories(): List<Any>? {
        val categoriesJson = prefCategory.getString("categories", null)
        return if (categoriesJson.toNonNullString() == "") {
            null
        } else {
            val listType = object : TypeToken<List<Category>>() {}.type
            Gson().fromJson(categoriesJson, listType)
        }
    }

    /**
     * A null list is saved as the text null, which makes getCategories return null through Gson.
     */
    fun saveCategories(list: List<Category>?) {
        val editor = prefCategory.edit()
        editor.putString("categories", Gson().toJson(list))
        editor.apply()
    }

    /**
     * Follows the same scheme as getCategories, but reads the main file under site-settings.
     */
    fun getSiteSettings(): List<Any>? {
        val siteSettingsJson = prefMain.getString("site-settings", null)
        return if (siteSettingsJson.toNonNullString() == "") {
            null
        } else {
            val listType = object : TypeToken<List<SiteSetting>>() {}.type
            Gson().fromJson(siteSettingsJson, listType)
        }
    }

    fun saveSiteSettings(list: List<SiteSetting>?) {
        val editor = prefMain.edit()
        editor.putString("site-settings", Gson().toJson(list))
        editor.apply()
    }

    /**
     * The setting's own key becomes the preference key in the main file, so it must not match any
     * fixed key used elsewhere in this class, such as admin or device.
     */
    fun saveSingleSetting(siteSetting: SiteSetting) {
        val editor = prefMain.edit()
        editor.putString(siteSetting.key, Gson().toJson(siteSetting))
        editor.apply()
    }

    /**
     * Reads only what saveSingleSetting wrote under that same key; null where it wrote nothing.
     */
    fun getSingleSetting(key: String?): SiteSetting? {
        return Gson().fromJson(prefMain.getString(key, null), SiteSetting::class.java)
    }

    /**
     * Builds request headers from the user file's tokens and the main file's business id, and adds
     * each entry only when its value exists. Example: a saved business id of 7 with an x-token and
     * no refresh token gives a map with business-id and x-token only; with nothing saved, the map
     * is empty.
     */
    fun getUserAuthToken(): Map<String, String> {
        val xToken = getUserToken("x-token")
        val xRefreshToken = getUserToken("x-refresh-token")
        val businessId = getBusinessId()

        val map = mutableMapOf<String, String>()

        if (businessId != null) {
            map["business-id"] = getBusinessId()!!
        }

        if (xToken != null) {
            map["x-token"] = xToken
        }

        if (xRefreshToken != null) {
            map["x-refresh-token"] = xRefreshToken
        }

        return map
    }

    /**
     * Works like getUserAuthToken, except the tokens come from the main file, where
     * saveAdminTokens wrote them; both maps use the same business id.
     */
    fun getAdminAuthToken(): Map<String, String> {
        val xToken = getAdminToken("x-token")
        val xRefreshToken = getAdminToken("x-refresh-token")
        val businessId = getBusinessId()

        val map = mutableMapOf<String, String>()

        if (businessId != null) {
            map["business-id"] = getBusinessId()!!
        }

        if (xToken != null) {
            map["x-token"] = xToken
        }

        if (xRefreshToken != null) {
            map["x-refresh-token"] = xRefreshToken
        }

        return map
    }

    /**
     * Scans the printers of the saved admin's selected business in order and returns the first one
     * flagged is_default; the return inside forEach exits the whole method. Example: printers A
     * (not default), B (default) and C (default) give B. Returns null when there is no admin,
     * business, list or default printer.
     */
    fun getDefaultPrinter(): Printer? {
        // A printer status of 0 means printing is switched off
        if (MyApp.ourInstance?.printerStatus == 0) {
            return null
        }
        getLoggedInAdmin()?.selected_business?.printers?.forEach { printer ->
            if (printer.is_default)
                return printer
        }
        return null
    }

    /**
     * Passing true skips the printer status check, so a default printer is found even while
     * printing is off; passing false behaves like getDefaultPrinter(). Each getLoggedInAdmin call
     * here parses the stored JSON again.
     */
    fun getDefaultPrinter(forceFully: Boolean): Printer? {
        if (!forceFully) {
            if (MyApp.ourInstance?.printerStatus == 0) {
                return null
            }

        }
        getLoggedInAdmin() ?: return null
        getLoggedInAdmin()!!.selected_business ?: return null
        getLoggedInAdmin()!!.selected_business!!.printers?.forEach { printer ->
            if (printer.is_default)
                return printer
        }
        return null
    }

    /**
     * Runs the same scan with no printer status check, matching getDefaultPrinter(true).
     */
    fun getDefaultPrinterOrderPage(): Printer? {
        getLoggedInAdmin()?.selected_business?.printers?.forEach { printer ->
            if (printer.is_default)
                return printer
        }
        return null
    }

    /**
     * The userFCMToken property reads and writes through this method and setUserFCMToken.
     */
    fun getUserFCMToken(): String? {
        return prefMain.getString("fcm_token", null)
    }

    fun setUserFCMToken(token: String?) {
        prefMain.edit().putString("fcm_token", token).apply()
    }





    /**
     * A null restaurant writes nothing, so the previously saved one stays; saveLoggedInAdmin
     * differs, since there null clears the entry.
     */
    fun saveRestaurant(restaurant: Restaurant?) {
        prefMain?.let {
            restaurant?.let {it1->
                val editor = it.edit()
                editor.putString("business_restaurant", Gson().toJson(it1))
                editor.apply()
            }
        }
    }
    /**
     * Stores the JSON object's text under the same key as the Restaurant overload, so
     * getRestaurant reads whichever was saved last; its fields must match Restaurant for Gson to
     * fill them.
     */
    fun saveRestaurant(restaurant: JSONObject?) {
        prefMain?.let {
            restaurant?.let {it1->
                val editor = it.edit()
                editor.putString("business_restaurant", it1.toString())
                editor.apply()
            }
        }
    }
    /**
     * Parses the stored text with Gson no matter which saveRestaurant overload wrote it, and
     * returns null when toNonNullString gives an empty string.
     */
    fun getRestaurant(): Restaurant? {
        prefMain?.let {
            val restaurantJson = it.getString("business_restaurant", null)
            return if (restaurantJson.toNonNullString() == "") null else Gson().fromJson(
                restaurantJson,
                Restaurant::class.java
            )
        }
        return null
    }

    /**
     * A null user writes nothing, so any saved restaurant user stays in place.
     */
    fun saveRestaurantDetails(user: RestaurantUser?) {
        prefMain?.let {
            user?.let {it1->
                val editor = it.edit()
                editor.putString("logged_in_restaurant", Gson().toJson(it1))
                editor.apply()
            }
        }
    }

    fun getLoggedInRestaurant(): RestaurantUser? {
        prefMain?.let {
            val userJson = it.getString("logged_in_restaurant", null)
            return if (userJson.toNonNullString() == "") null else Gson().fromJson(
                userJson,
                RestaurantUser::class.java
            )
        }
        return null
    }


    /**
     * A null list writes nothing, so the previously saved types stay.
     */
    fun saveDepositTypes(types: List<DepositType>?) {
        prefMain?.let {
            types?.let {it1->
                val editor = it.edit()
                editor.putString("deposit_types", Gson().toJson(it1))
                editor.apply()
            }
        }
    }
    /**
     * Returns an empty ArrayList when nothing is stored; otherwise it returns DepositType objects
     * typed as Any.
     */
    fun getDepositTypes(): List<Any>? {
        prefMain?.let {
            val depositTypesJson = it.getString("deposit_types", null)
            return if (depositTypesJson.toNonNullString() == "") ArrayList() else Gson().fromJson(
                depositTypesJson,
                object : TypeToken<List<DepositType>>() {}.type
            )
        }
        return null
    }
    /**
     * Read by isUbEnableStatus and its property form, both of which return false until this is
     * set.
     */
    fun saveIsUsb(isUsb: Boolean) {
        val editor = prefMain.edit()
        editor.putBoolean("is_usb_enable", isUsb)
        editor.apply()
    }
    fun isUbEnableStatus(): Boolean {
        return prefMain.getBoolean("is_usb_enable", false)    }

    fun setSocketUrl(socketUrl:String?){
        // Stored under the key setSocketUrl; saving null removes it.
        prefMain?.edit()?.putString("setSocketUrl",socketUrl)?.apply()
    }
    /**
     * Never returns null: a URL that was never saved comes back as an empty string.
     */
    fun getSocketUrl():String{
        prefMain?.let {
            return it.getString("setSocketUrl","").toNonNullString()
        }
        return ""
    }
    /**
     * The live and test public and private keys each have their own entry. getStripeMode returns
     * null until a mode is saved, and nothing in this class chooses between the key pairs.
     */
    fun saveConnectStripePublicKeyLive(key: String?) {
        val editor = prefMain.edit()
        editor.putString("connect_stripe_public_key_live", key)
        editor.apply()
    }

    fun getConnectStripePublicKeyLive(): String? {
        return prefMain.getString("connect_stripe_public_key_live", null)
    }

    fun saveConnectStripePrivateKeyLive(key: String?) {
        val editor = prefMain.edit()
        editor.putString("connect_stripe_private_key_live", key)
        editor.apply()
    }

    fun getConnectStripePrivateKeyLive(): String? {
        return prefMain.getString("connect_stripe_private_key_live", null)
    }
    fun saveConnectStripePrivateTest(key: String?) {
        val editor = prefMain.edit()
        editor.putString("connect_stripe_private_key_test", key)
        editor.apply()
    }

    fun getConnectStripePrivateTest(): String? {
        return prefMain.getString("connect_stripe_private_key_test", null)
    }

    fun saveConnectPublicTest(key: String?) {
        val editor = prefMain.edit()
        editor.putString("connect_stripe_public_key_test", key)
        editor.apply()
    }

    fun getConnectPublicTest(): String? {
        return prefMain.getString("connect_stripe_public_key_test", null)
    }
    /**
     * Stored as given, with no check on the value.
     */
    fun saveStripeMode(mode: String?) {
        val editor = prefMain.edit()
        editor.putString("connect_stripe_mode", mode)
        editor.apply()
    }

    fun getStripeMode(): String? {
        return prefMain.getString("connect_stripe_mode", null)
    }
}

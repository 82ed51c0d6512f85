/*
 * Adds stored auth headers and the app package name to each request that passes through, and
 * decrypts the body of successful responses before callers see it. The query string decides the
 * mode: getQueryMap parses it, and request_for=admin selects the admin token set instead of the
 * user one. Rotated tokens from the x-token and x-refresh-token response headers are saved back to
 * the same set. A 403 on an admin request clears the stored admin login, business id and tokens,
 * and shows a session-expired message.
 */
package com.garrotra.mobilepos.network;

import android.util.Log;

import com.garrotra.mobilepos.ui.base.MyApp;
import com.garrotra.mobilepos.utils.EasyAES;
import com.garrotra.mobilepos.utils.ToastUtils;
import com.garrotra.mobilepos.utils.Validators;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        MyApp myApp = MyApp.ourInstance;
        Request original = chain.request();
        // getQuery() is null when the URL has no query, and getQueryMap then returns an empty map,
        // so the request is treated as a user request.
        HashMap<String, String> queryHashMap = getQueryMap(original.url().url().getQuery());

        boolean is_admin = false;
        try {
            // The value is compared without regard to case, so request_for=ADMIN also selects the
            // admin tokens.
            is_admin = queryHashMap.containsKey("request_for") && queryHashMap.get("request_for").equalsIgnoreCase("admin");
            Map<String, String> headers;
            Request.Builder requestBuilder = original.newBuilder();

            if (is_admin) {
                headers = MyApp.ourInstance.myPreferences.getAdminAuthToken();
            } else {
                headers = new HashMap<>();
                // With no stored user tokens, headers stays an empty map and only package-name is
                // added.
                if(MyApp.ourInstance.myPreferences.getUserAuthToken() != null) {
                    headers = MyApp.ourInstance.myPreferences.getUserAuthToken();
                }
            }
            requestBuilder.addHeader("package-name", MyApp.ourInstance.getPackageName());
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Only the header name is logged; values may hold auth tokens
                    Log.e("headersheaders", " "+ entry.getKey());
                    // header() replaces any header of the same name already on the request,
                    // whereas addHeader above appends.
                    requestBuilder.header(entry.getKey(), entry.getValue());
                }
            }
            Request request = requestBuilder.build();

            Response mainResponse = chain.proceed(request);
            String jwtToken = mainResponse.header("x-token", null);
            String refreshToken = mainResponse.header("x-refresh-token", null);
            // Tokens are stored only when both headers are present; a response carrying just one
            // of them leaves the stored pair unchanged.
            if (jwtToken != null && refreshToken != null) {
                if (is_admin) {
                    MyApp.ourInstance.myPreferences.saveAdminTokens(jwtToken, refreshToken);
                } else {
                    MyApp.ourInstance.myPreferences.saveUserTokens(jwtToken, refreshToken);
                }
            }

            Log .e("Token", " "+(jwtToken != null));
            Log .e("Token", " "+(refreshToken != null));
            Log .e("BusinessId", " "+MyApp.ourInstance.myPreferences.getBusinessId());
            if(mainResponse.code() == 200) {
                // string() consumes the body stream, so the response must be rebuilt with a new
                // body rather than returned as is.
                String resp = "" + mainResponse.body().string();
                // Each replace works on the already shortened builder, so every offset counts from
                // the previous result. Together they remove 15+7+8+6+7+15 = 58 characters, and the
                // final cut keeps the last 3.
                if(resp.length() > 87) {
                    // Strip the padding inserted around the encrypted payload
                    StringBuilder builder = new StringBuilder(resp);
                    builder.replace(0, 15, "");
                    builder.replace(8, 15, "");
                    builder.replace(14, 22, "");
                    builder.replace(22, 28, "");
                    builder.replace(28, 35, "");
                    builder.replace(builder.length() - 18, builder.length() - 3, "");
                    resp = builder.toString();
                    resp = EasyAES.decryptString(resp);
                } else {
                    resp = EasyAES.decryptString(resp);
                }
                // The status and headers are kept, and only the body is swapped for the decrypted
                // text under the original content type.
                return mainResponse.newBuilder()
                        .body(ResponseBody.create(mainResponse.body().contentType(), resp))
                        .build();
            }
            // Any other status, including 201 to 300, is returned undecrypted.
            if (mainResponse.code() > 300) {
                if (mainResponse.code() == 403) {
                    if (is_admin) {
                        myApp.myPreferences.saveLoggedInAdmin(null);
                        myApp.myPreferences.saveBusinessId(null);
                        myApp.myPreferences.saveAdminTokens(null, null);
                        ToastUtils.makeSnackToast(myApp.getApplicationContext(), "Session expired");
                    }
                }
            }
            return mainResponse;

        } catch (SocketException | UnknownHostException socketException) {
            socketException.printStackTrace();
            throw socketException;
        }
        catch (IOException e) {
            Log.e(e.getMessage(), "");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Splits on & and then on =. A bare key, or one with more than one = such as a=b=c, maps to
     * null, and a repeated key keeps its last value. For example, request_for=admin&x gives
     * {request_for=admin, x=null}.
     */
    public static HashMap<String, String> getQueryMap(String query) {
        HashMap<String, String> map = new HashMap<>();
        if (!Validators.isNullOrEmpty(query)) {
            String[] params = query.split("&");
            for (String param : params) {
                String[] pair = param.split("=");
                map.put(pair[0], pair.length == 2 ? pair[1] : null);
            }
        }

        return map;
    }

}

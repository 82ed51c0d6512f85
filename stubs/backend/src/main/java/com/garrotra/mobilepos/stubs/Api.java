// Stand-in for the restaurant backend's REST API (the endpoints of the app's
// network/InterfaceAPI.kt that its screens call, plus the socket server's v1/orders/... REST paths)
// and for Stripe's REST API (plain /stripe/... endpoints). See BackendServer for the list.
package com.garrotra.mobilepos.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Api {
    /** One HTTP request, whichever server received it. Header names are lower case. */
    static final class Req {
        String method = "GET";
        String path = "/";
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        JsonElement json;
        String contentType;
        String rawBody;

        String param(String k) {
            String v = form.get(k);
            return v != null ? v : query.get(k);
        }

        String q(String k) {
            String v = query.get(k);
            return v == null ? "" : v;
        }

        /** Parses the body by its content type (form, JSON), guessing when there is none. */
        void parseBody() {
            String body = rawBody;
            if (body == null || body.isEmpty()) return;
            String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            String t = body.trim();
            if (ct.contains("json") || (!ct.contains("form") && (t.startsWith("{") || t.startsWith("[")))) {
                try {
                    json = JsonParser.parseString(t);
                } catch (RuntimeException e) {
                    throw new Fail(400, "Malformed JSON body");
                }
                if (json.isJsonObject()) {
                    flatten("", json.getAsJsonObject(), form);
                }
            } else {
                form.putAll(parseQuery(body));
            }
        }
    }

    static final class Res {
        int status = 200;
        String body = "";
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    /** An error reply: plain JSON {"message": ...} with this status. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final List<String> ROOTS = Arrays.asList("epos", "api", "tiffintom", "v1", "stripe", "pay");
    /** Data file keys sent by epos/database/pull, when present. */
    private static final List<String> PULL_KEYS = Arrays.asList("users", "site_settings", "print_settings",
            "order_statuses", "order_types", "payment_methods", "table_statuses", "floors", "tables", "categories",
            "products", "addons", "product_addons", "product_ingredients", "customers", "deposit_types");
    private static final byte[] TOKEN_KEY = "garrotra-pos-stand-in-token-key".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private final StripeSim stripe;
    private final String httpBase;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /** One-time codes by phone number: {code, expires (ms)}. */
    private final Map<String, long[]> otps = new ConcurrentHashMap<>();

    Api(Store store, StripeSim stripe, String httpBase) {
        this.store = store;
        this.stripe = stripe;
        this.httpBase = httpBase;
    }

    Res handle(Req r) {
        Res res;
        try {
            r.parseBody();
            List<String> s = segments(r.path);
            if (s == null) throw new Fail(404, "Not found: " + r.path);
            // Requests under /stripe are answered without any key check in this stub, unlike
            // Stripe, which refuses a request with no valid secret key with 401.
            if (s.get(0).equals("stripe")) {
                res = plain(200, stripe(r, s));
            } else if (s.get(0).equals("pay")) {
                res = plain(200, payLink(s));
            } else {
                res = new Res();
                String who = authorize(r, s, res);
                JsonElement out = route(r, s, who, res);
                if (out == null) throw new Fail(404, "Not found: " + r.method + " " + String.join("/", s));
                res.body = Envelope.seal(gson.toJson(out));
            }
        } catch (Fail f) {
            JsonObject m = new JsonObject();
            m.addProperty("message", f.getMessage());
            res = plain(f.status, m);
        } catch (CardFailure f) {
            StripeSim.CardError e = (StripeSim.CardError) f.getCause();
            JsonObject m = new JsonObject();
            m.add("error", e.toJson());
            m.addProperty("message", e.getMessage());
            res = plain(402, m);
        } catch (IllegalArgumentException | IllegalStateException e) {
            JsonObject m = new JsonObject();
            m.addProperty("message", e.getMessage());
            res = plain(400, m);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject m = new JsonObject();
            m.addProperty("message", "Server error: " + e);
            res = plain(500, m);
        }
        System.out.println("[http] " + r.method + " " + r.path + (r.query.isEmpty() ? "" : " " + r.query) + " -> " + res.status);
        return res;
    }

    private Res plain(int status, JsonElement body) {
        Res res = new Res();
        res.status = status;
        res.body = gson.toJson(body);
        return res;
    }

    // ------------------------------------------------------------------------------------ auth

    /**
     * request_for=admin selects the admin session: every such call but the sign-in needs an admin
     * x-token issued here (or a valid x-refresh-token, which rotates both), else 403. Other calls
     * may come without tokens (start-up, staff list), but tokens that are sent must be valid, else
     * 401. Returns the token's subject ("admin:&lt;id&gt;", "user:&lt;id&gt;") or null.
     */
    private String authorize(Req r, List<String> s, Res res) {
        boolean admin = "admin".equalsIgnoreCase(r.query.get("request_for"));
        String path = String.join("/", s);
        if (path.equals("epos/login-with-otp") || path.equals("epos/users/login")) return null;
        String token = r.headers.get("x-token");
        String refresh = r.headers.get("x-refresh-token");
        String who = verify(token, "access");
        if (who == null && refresh != null) {
            who = verify(refresh, "refresh");
            if (who != null) issue(who, res);
        }
        if (admin && (who == null || !who.startsWith("admin:"))) throw new Fail(403, "Session expired");
        if (!admin && who == null && token != null) throw new Fail(401, "Invalid token");
        return who;
    }

    private void issue(String subject, Res res) {
        res.headers.put("x-token", sign(subject, "access"));
        res.headers.put("x-refresh-token", sign(subject, "refresh"));
    }

    static String sign(String subject, String kind) {
        byte[] nonce = new byte[9];
        RANDOM.nextBytes(nonce);
        String payload = kind + "|" + subject + "|" + Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
        String p = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return p + "." + hmac(p);
    }

    /** The subject of a token issued here of this kind, or null. */
    static String verify(String token, String kind) {
        if (token == null) return null;
        int dot = token.indexOf('.');
        if (dot < 0 || !hmac(token.substring(0, dot)).equals(token.substring(dot + 1))) return null;
        String[] parts = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8).split("\\|");
        return parts.length == 3 && parts[0].equals(kind) ? parts[1] : null;
    }

    private static String hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------- routing

    private JsonElement route(Req r, List<String> s, String who, Res res) {
        String a = at(s, 1), b = at(s, 2), c = at(s, 3);
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        switch (s.get(0)) {
            case "epos":
                switch (a) {
                    case "login-with-otp": return post ? otpLogin(r, res) : null;
                    case "users":
                        if (b.equals("login") && post) return userLogin(r, who, res);
                        if (b.isEmpty() && get) return users();
                        if (c.equals("logout")) return userLogout(b);
                        if (c.equals("forget-password") && post) return forgetPin(b, r);
                        return null;
                    case "businesses": return get ? businesses(who) : null;
                    case "devices":
                        if (b.equals("validate") && post) return validateDevice(c, r);
                        return b.isEmpty() && post ? saveDevice(r) : null;
                    case "site-settings": return get ? store.list("site_settings") : null;
                    case "print-settings": return get ? store.list("print_settings") : null;
                    case "database": return b.equals("pull") ? pull(r) : null;
                    case "orders":
                        if (b.isEmpty() && s.size() == 2 && get) return sorted(filter("orders", o -> !Store.bool(o, "archived")));
                        if (b.equals("latest") && get) return latestOrders(r);
                        if (b.equals("ready-to-collect-sms")) return readyToCollect(r);
                        if (get) return orderById(b);
                        return post ? store.saveOrder(body(r), b) : null;
                    case "reports": return reports(r, b);
                    case "reservations":
                        if (b.isEmpty() && get) return reservations(r);
                        return post ? saveReservation(b, r) : null;
                    case "tables":
                        if (b.isEmpty()) return store.list("tables");
                        if (b.equals("status-bulk") && post) return tablesBulk(r);
                        if (get) return required(store.find("tables", "id", b), "Table not found");
                        return post ? required(store.updateTable(b, body(r)), "Table not found") : null;
                    case "external-payments": return post ? externalPayment(r) : null;
                    case "delivery-charges": return post ? deliveryCharge(r) : null;
                    case "tiffintom":
                        if (b.equals("bookings")) return bookings(r, c, at(s, 4));
                        if (b.equals("restaurants") && get) return restaurant(c);
                        if (b.equals("payment-message")) return paymentLinks(r, c, at(s, 4));
                        return null;
                    default: return null;
                }
            case "api":
                if (a.equals("site-settings") && get) return store.list("site_settings");
                if (a.equals("postcodes") && b.equals("find")) return postcode(c);
                if (a.equals("pg") && post) return paymentGateway(r, b);
                return null;
            case "tiffintom":
            case "v1":
                if (!a.equals("orders")) return null;
                if (b.equals("home")) return onlineHome(r);
                if (b.equals("unsyncedOrders")) return unsyncedOrders(r);
                if (b.equals("change-status")) return onlineStatus(r.param("order_number"), r);
                if (!b.isEmpty() && (post || c.equals("change-status"))) return onlineStatus(b, r);
                return null;
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------ sign-in and staff

    /**
     * Without otp: makes a 6-digit code for a known admin phone, prints it where the SMS would go.
     * With otp: checks it and answers with the admin, its businesses, and admin tokens.
     */
    private JsonElement otpLogin(Req r, Res res) {
        String phone = r.param("phone_number");
        if (Store.isBlank(phone)) throw new Fail(400, "Please enter your phone number");
        JsonObject admin = adminByPhone(phone);
        if (admin == null) throw new Fail(400, "This phone number is not registered");
        String key = digits(Store.str(admin, "phone_number"));
        String otp = r.param("otp");
        if (Store.isBlank(otp)) {
            long code = 100000 + RANDOM.nextInt(900000);
            otps.put(key, new long[] {code, System.currentTimeMillis() + 10 * 60_000});
            System.out.println("[sms] to " + phone + ": your sign-in code is " + code);
            JsonObject m = new JsonObject();
            m.addProperty("message", "OTP sent to " + phone);
            m.addProperty("phone_number", phone);
            return m;
        }
        long[] want = otps.get(key);
        if (want == null || System.currentTimeMillis() > want[1]) throw new Fail(400, "OTP expired, please request a new one");
        if (!otp.trim().equals(Long.toString(want[0]))) throw new Fail(400, "Invalid OTP");
        otps.remove(key);
        JsonObject out = admin.deepCopy();
        out.add("businesses", businesses("admin:" + Store.str(admin, "id")));
        issue("admin:" + Store.str(admin, "id"), res);
        return out;
    }

    private JsonObject adminByPhone(String phone) {
        List<JsonObject> admins = new ArrayList<>(Store.objects(store.list("admins")));
        if (store.object("admin") != null) admins.add(store.object("admin"));
        for (JsonObject a : admins) {
            // Compared without leading zeros, so "07700 900123" and "+44 7700 900123" match.
            String p = digits(Store.str(a, "phone_number")).replaceFirst("^0+", "");
            String q = digits(phone).replaceFirst("^0+", "");
            if (Math.min(p.length(), q.length()) >= 9 && (p.endsWith(q) || q.endsWith(p))) return a;
        }
        return null;
    }

    /** The businesses the admin may run: its business_ids, or all when it lists none. */
    private JsonArray businesses(String who) {
        JsonArray out = new JsonArray();
        JsonObject admin = null;
        if (who != null && who.startsWith("admin:")) {
            String id = who.substring(6);
            admin = store.find("admins", "id", id);
            if (admin == null && store.object("admin") != null && id.equals(Store.str(store.object("admin"), "id"))) admin = store.object("admin");
        }
        String ids = admin != null && admin.has("business_ids") ? admin.get("business_ids").toString() : null;
        for (JsonObject b : Store.objects(store.list("businesses"))) {
            if (ids == null || ids.contains("\"" + Store.str(b, "id") + "\"")) out.add(b);
        }
        return out;
    }

    /**
     * Checks username and PIN (password). In "auto" sync mode a staff member already signed in
     * elsewhere is refused unless this till's own user token is that member's.
     */
    private JsonElement userLogin(Req r, String who, Res res) {
        JsonObject u = null;
        for (JsonObject x : Store.objects(store.list("users"))) {
            if (String.valueOf(r.param("username")).equalsIgnoreCase(Store.str(x, "username"))) u = x;
        }
        if (u == null || Store.isBlank(r.param("password")) || !r.param("password").equals(Store.str(u, "pin"))) {
            throw new Fail(400, "Incorrect PIN");
        }
        String self = "user:" + Store.str(u, "id");
        String sentBy = verify(r.headers.get("x-token"), "access");
        if ("auto".equalsIgnoreCase(r.param("mode")) && Store.bool(u, "i_loggin") && !self.equals(sentBy)) {
            throw new Fail(400, "User already logged in other device,Please try later");
        }
        synchronized (store) {
            u.addProperty("i_loggin", true);
        }
        issue(self, res);
        return publicUser(u);
    }

    private JsonElement users() {
        JsonArray out = new JsonArray();
        for (JsonObject u : Store.objects(store.list("users"))) out.add(publicUser(u));
        return out;
    }

    private JsonElement userLogout(String id) {
        JsonObject u = required(store.find("users", "id", id), "User not found");
        synchronized (store) {
            u.addProperty("i_loggin", false);
        }
        JsonObject m = publicUser(u);
        m.addProperty("message", Store.str(u, "username") + " logged out");
        return m;
    }

    /** A new PIN is set when one is sent; otherwise the PIN goes to the admin's phone. */
    private JsonElement forgetPin(String id, Req r) {
        JsonObject u = required(store.find("users", "id", id), "User not found");
        String pin = r.param("password");
        String msg;
        if (!Store.isBlank(pin)) {
            synchronized (store) {
                u.addProperty("pin", pin);
            }
            msg = "PIN changed successfully";
        } else {
            JsonObject admin = store.object("admin");
            String phone = admin == null ? "the administrator" : Store.str(admin, "phone_number");
            System.out.println("[sms] to " + phone + ": PIN of " + Store.str(u, "username") + " is " + Store.str(u, "pin"));
            msg = "The PIN of " + Store.str(u, "username") + " has been sent to the administrator";
        }
        JsonObject out = publicUser(u);
        out.addProperty("message", msg);
        return out;
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("pin");
        o.remove("password");
        return o;
    }

    // ---------------------------------------------------------------------------------- devices

    private JsonElement validateDevice(String deviceId, Req r) {
        JsonObject d = required(store.find("devices", "device_id", deviceId), "Device not registered");
        synchronized (store) {
            if (r.param("device_token") != null) d.addProperty("device_token", r.param("device_token"));
        }
        return d;
    }

    /** Registers (or updates) a device; a new one gets the data file's new_device_status. */
    private JsonElement saveDevice(Req r) {
        JsonObject sent = body(r);
        if (Store.isBlank(Store.str(sent, "device_id"))) throw new Fail(400, "device_id is required");
        synchronized (store) {
            JsonObject d = store.find("devices", "device_id", Store.str(sent, "device_id"));
            if (d != null) {
                for (String k : new String[] {"name", "device_token", "business_id", "device_type", "type", "service_type"}) {
                    if (sent.has(k) && !sent.get(k).isJsonNull()) d.add(k, sent.get(k));
                }
                return d;
            }
            d = Store.stripLocal(sent.deepCopy()).getAsJsonObject();
            String status = Store.str(store.data, "new_device_status");
            d.addProperty("status", Store.isBlank(status) ? "pending" : status);
            d.addProperty("disabled", false);
            System.out.println("[device] registered " + Store.str(d, "name") + " (" + Store.str(d, "device_id") + "): " + Store.str(d, "status"));
            return store.add("devices", d);
        }
    }

    private JsonElement pull(Req r) {
        JsonObject out = new JsonObject();
        for (String k : PULL_KEYS) {
            if (store.data.has(k)) out.add(k, k.equals("users") ? users() : store.list(k));
        }
        JsonObject business = store.find("businesses", "id", r.q("business_id"));
        if (business != null) out.add("business", business);
        return out;
    }

    // ----------------------------------------------------------------------------------- orders

    private JsonElement orderById(String id) {
        JsonObject o = store.find("orders", "id", id);
        if (o == null) o = store.find("orders", "unique_id", id);
        return required(o, "Order not found");
    }

    /** archived, from_date/to_date (creation day), from_updated_at, order_type_id. */
    private JsonElement latestOrders(Req r) {
        String archived = r.q("archived"), type = r.q("order_type_id"), from = r.q("from_date"), to = r.q("to_date");
        String after = stamp(r.q("from_updated_at"));
        return sorted(filter("orders", o -> (archived.isEmpty() || Store.bool(o, "archived") == archived.equals("1"))
                && (type.isEmpty() || type.equals(Store.str(o, "order_type_id")))
                && inDays(day(Store.str(o, "created_at")), from, to)
                && (after.isEmpty() || stamp(Store.str(o, "updated_at")).compareTo(after) >= 0)));
    }

    /** Orders changed after lastSyncTime (the newest updated_at of the till's orders stored here); all when it has none. */
    private JsonElement unsyncedOrders(Req r) {
        String since = stamp(r.q("lastSyncTime"));
        return sorted(filter("orders", o -> since.isEmpty() || stamp(Store.str(o, "updated_at")).compareTo(since) > 0));
    }

    private JsonElement readyToCollect(Req r) {
        String mobile = r.param("mobile_number"), order = r.param("display_order_id");
        if (Store.isBlank(mobile)) throw new Fail(400, "The customer has no mobile number");
        if (Store.isBlank(order)) throw new Fail(400, "Order number is missing");
        String name = "";
        JsonObject business = Store.objects(store.list("businesses")).stream().findFirst().orElse(null);
        if (business != null) name = Store.str(business, "name") + ": ";
        System.out.println("[sms] to " + mobile + ": " + name + "your order #" + order + " is ready to collect");
        JsonObject m = new JsonObject();
        m.addProperty("message", "Message sent to " + mobile);
        return m;
    }

    // ---------------------------------------------------------------------------------- reports

    private JsonElement reports(Req r, String kind) {
        String from = r.q("from_date"), to = r.q("to_date");
        switch (kind) {
            case "":
            case "full-report":
                return fullReport(Store.objects(filter("orders", o -> inDays(day(Store.str(o, "created_at")), from, to))), from, to,
                        "total", o -> Store.str(o, "order_type"), true);
            case "online-order":
                return fullReport(Store.objects(filter("online_orders", o -> inDays(onlineDay(o), from, to))), from, to,
                        "order_grand_total", o -> Store.isBlank(Store.str(o, "order_type")) ? "dine in" : Store.str(o, "order_type"), false);
            case "products-wise":
                return salesReport(from, to, true);
            case "products-category-wise":
                return salesReport(from, to, false);
            default:
                return null;
        }
    }

    /**
     * Totals of the orders, and per order type, payment method, status and staff member:
     * {name, order_count, total}. Rejected or cancelled orders count only under their status.
     */
    private JsonElement fullReport(List<JsonObject> orders, String from, String to, String totalKey,
                                   java.util.function.Function<JsonObject, String> typeOf, boolean epos) {
        Map<String, double[]> types = new LinkedHashMap<>(), methods = new LinkedHashMap<>(), statuses = new LinkedHashMap<>(), staff = new LinkedHashMap<>();
        double[] sums = new double[7];
        int counted = 0;
        for (JsonObject o : orders) {
            double total = Store.num(o, totalKey);
            String status = Store.str(o, epos ? "order_status" : "status");
            tally(statuses, Store.isBlank(status) ? "Unknown" : status, total);
            if (!countsInSales(o)) continue;
            counted++;
            tally(types, Store.isBlank(typeOf.apply(o)) ? "Other" : typeOf.apply(o), total);
            if (epos) {
                for (JsonObject p : Store.objects(o.get("order_payments"))) tally(methods, nameOr(Store.str(p, "payment_method_name"), "Other"), Store.num(p, "amount"));
                JsonObject u = store.find("users", "id", Store.str(o, "updater_id"));
                tally(staff, u == null ? "Unknown" : Store.str(u, "username"), total);
                String[] keys = {"total", "sub_total", "discount", "service_charge", "gratuity", "delivery_charge", "total_paid"};
                for (int i = 0; i < keys.length; i++) sums[i] += Store.num(o, keys[i]);
            } else {
                tally(methods, nameOr(Store.str(o, "payment_method"), "Other"), total);
                String[] keys = {"order_grand_total", "order_sub_total", "offer_amount", "service_charge", "driver_tip", "delivery_charge"};
                for (int i = 0; i < keys.length; i++) sums[i] += Store.num(o, keys[i]);
                if ("p".equalsIgnoreCase(Store.str(o, "payment_status"))) sums[6] += total;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("from_date", from);
        out.addProperty("to_date", to);
        out.addProperty("total_orders", counted);
        String[] names = epos ? new String[] {"total_sales", "sub_total", "discount", "service_charge", "gratuity", "delivery_charge", "total_paid"}
                : new String[] {"total_sales", "sub_total", "discount", "service_charge", "driver_tip", "delivery_charge", "total_paid"};
        for (int i = 0; i < names.length; i++) out.addProperty(names[i], round(sums[i]));
        out.addProperty("total_due", round(sums[0] - sums[6]));
        out.add("order_types", rows(types));
        out.add("payment_methods", rows(methods));
        out.add("order_statuses", rows(statuses));
        if (epos) out.add("staff", rows(staff));
        return out;
    }

    /** SalesReport rows {product_name, category_name, count, total (text)} by product or category. */
    private JsonElement salesReport(String from, String to, boolean byProduct) {
        Map<String, double[]> sums = new LinkedHashMap<>();
        Map<String, String[]> labels = new LinkedHashMap<>();
        for (JsonObject o : Store.objects(filter("orders", x -> inDays(day(Store.str(x, "created_at")), from, to)))) {
            if (!countsInSales(o)) continue;
            for (JsonObject item : Store.objects(o.get("order_items"))) {
                if (Store.bool(item, "i_delete")) continue;
                JsonObject product = store.find("products", "id", Store.str(item, "product_id"));
                JsonObject category = product == null ? null : store.find("categories", "id", Store.str(product, "category_id"));
                String cat = category != null ? Store.str(category, "name") : nameOr(Store.str(item, "category_name"), "Other");
                String prod = nameOr(Store.str(item, "product_name"), product == null ? "Item" : Store.str(product, "name"));
                String key = byProduct ? nameOr(Store.str(item, "product_id"), prod) : cat;
                labels.putIfAbsent(key, new String[] {prod, cat});
                tally(sums, key, Store.num(item, "total"), Store.num(item, "quantity"));
            }
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            JsonObject row = new JsonObject();
            if (byProduct) row.addProperty("product_name", labels.get(e.getKey())[0]);
            row.addProperty("category_name", labels.get(e.getKey())[1]);
            row.addProperty("count", Long.toString((long) e.getValue()[0]));
            row.addProperty("total", String.format(Locale.ROOT, "%.2f", e.getValue()[1]));
            out.add(row);
        }
        return out;
    }

    private static boolean countsInSales(JsonObject o) {
        String s = String.valueOf(Store.str(o, "order_status")).toLowerCase(Locale.ROOT) + " " + String.valueOf(Store.str(o, "status")).toLowerCase(Locale.ROOT);
        return !"10".equals(Store.str(o, "order_status_id")) && !s.contains("reject") && !s.contains("cancel") && !s.contains("failed");
    }

    private static void tally(Map<String, double[]> m, String key, double total) {
        tally(m, key, total, 1);
    }

    /** value[0] += count, value[1] += total. */
    private static void tally(Map<String, double[]> m, String key, double total, double count) {
        double[] v = m.computeIfAbsent(key, k -> new double[2]);
        v[0] += count;
        v[1] += total;
    }

    private static JsonArray rows(Map<String, double[]> m) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, double[]> e : m.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("name", e.getKey());
            row.addProperty("order_count", (long) e.getValue()[0]);
            row.addProperty("total", round(e.getValue()[1]));
            a.add(row);
        }
        return a;
    }

    // ----------------------------------------------------------------------------- reservations

    /** reservation_status_id and from_date/to_date (day of reservation_date_time). */
    private JsonElement reservations(Req r) {
        String status = r.q("reservation_status_id"), from = r.q("from_date"), to = r.q("to_date");
        return filter("reservations", x -> (status.isEmpty() || status.equals(Store.str(x, "reservation_status_id")))
                && inDays(day(Store.str(x, "reservation_date_time")), from, to));
    }

    private JsonElement saveReservation(String id, Req r) {
        JsonObject sent = Store.stripLocal(body(r)).getAsJsonObject();
        synchronized (store) {
            if (sent.has("customer") && sent.get("customer").isJsonObject()) {
                JsonObject c = store.saveCustomer(sent.getAsJsonObject("customer"), Store.str(sent, "customer_id"), Store.str(sent, "customer_name"));
                sent.add("customer", c);
                sent.addProperty("customer_id", Store.str(c, "id"));
            }
            JsonObject existing = store.find("reservations", "id", Store.isBlank(id) ? Store.str(sent, "id") : id);
            if (existing == null && !Store.isBlank(id)) throw new Fail(404, "Reservation not found");
            if (existing == null) {
                if (Store.isBlank(Store.str(sent, "reservation_date_time"))) throw new Fail(400, "Reservation date and time are required");
                if (Store.isBlank(Store.str(sent, "reservation_status_id"))) sent.addProperty("reservation_status_id", "1");
                return store.add("reservations", sent);
            }
            for (Map.Entry<String, JsonElement> e : sent.entrySet()) if (!e.getKey().equals("id")) existing.add(e.getKey(), e.getValue());
            existing.addProperty("updated_at", Store.now());
            return existing;
        }
    }

    /** Online bookings: list (booking_date in from/to, of the restaurant_id given) or {id}/change-status. */
    private JsonElement bookings(Req r, String id, String action) {
        if (id.isEmpty()) {
            String from = r.q("from_date"), to = r.q("to_date"), rest = r.q("restaurant_id");
            return filter("online_bookings", x -> inDays(day(Store.str(x, "booking_date")), from, to)
                    && rest.equals(Store.str(x, "restaurant_id")));
        }
        if (!action.equals("change-status")) return null;
        String status = r.form.get("status");
        if (Store.isBlank(status)) throw new Fail(400, "status is required");
        synchronized (store) {
            JsonObject b = required(store.find("online_bookings", "id", id), "Booking not found");
            b.addProperty("status", status);
            if (!Store.isBlank(r.query.get("cancel_reason"))) b.addProperty("cancel_reason", r.query.get("cancel_reason"));
            return b;
        }
    }

    private JsonElement restaurant(String id) {
        JsonObject rest = store.object("restaurant");
        if (rest == null || !id.equals(Store.str(rest, "id"))) throw new Fail(404, "Restaurant not found");
        return rest;
    }

    // ----------------------------------------------------------------------------------- tables

    private JsonElement tablesBulk(Req r) {
        if (r.json == null || !r.json.isJsonArray()) throw new Fail(400, "A list of tables is expected");
        int n = 0;
        for (JsonObject t : Store.objects(r.json)) if (store.updateTable(Store.str(t, "id"), t) != null) n++;
        JsonObject m = new JsonObject();
        m.addProperty("message", n + " tables updated");
        return m;
    }

    // --------------------------------------------------------------------------------- payments

    private JsonElement externalPayment(Req r) {
        JsonObject p = Store.stripLocal(body(r)).getAsJsonObject();
        if (Store.num(p, "amount") <= 0) throw new Fail(400, "Invalid amount");
        store.add("external_payments", p);
        JsonObject m = new JsonObject();
        m.addProperty("message", "Payment saved");
        m.addProperty("id", Store.str(p, "id"));
        return m;
    }

    /** list (business_id, from_date/to_date), create (form fields), or {id}/resend. */
    private JsonElement paymentLinks(Req r, String id, String action) {
        if (id.isEmpty() && r.method.equals("GET")) {
            String biz = r.q("business_id"), from = r.q("from_date"), to = r.q("to_date");
            JsonObject out = new JsonObject();
            out.add("data", filter("payment_links", l -> (biz.isEmpty() || Store.isBlank(Store.str(l, "business_id")) || biz.equals(Store.str(l, "business_id")))
                    && inDays(day(Store.str(l, "created_at")), from, to)));
            return out;
        }
        if (id.isEmpty()) {
            JsonObject link = new JsonObject();
            r.form.forEach(link::addProperty);
            String to = firstOf(r.form, "phone_number", "mobile_number", "mobile", "phone", "customer_phone", "email");
            if (Store.num(link, "amount") <= 0) throw new Fail(400, "Invalid amount");
            if (Store.isBlank(to)) throw new Fail(400, "A phone number or email is required");
            synchronized (store) {
                link.addProperty("id", store.newId());
                link.addProperty("status", "pending");
                link.addProperty("url", httpBase + "pay/" + Store.str(link, "id"));
                store.add("payment_links", link);
            }
            System.out.println("[sms] to " + to + ": pay " + Store.str(link, "amount") + " at " + Store.str(link, "url"));
            link.addProperty("message", "Payment link sent to " + to);
            return link;
        }
        if (!action.equals("resend")) return null;
        JsonObject link = required(store.find("payment_links", "id", id), "Payment link not found");
        String to = firstOf(toMap(link), "phone_number", "mobile_number", "mobile", "phone", "customer_phone", "email");
        System.out.println("[sms] to " + to + ": pay " + Store.str(link, "amount") + " at " + Store.str(link, "url"));
        JsonObject m = new JsonObject();
        m.addProperty("message", "Payment link resent to " + to);
        return m;
    }

    /**
     * GET|POST /pay/{id}: the customer pays a link. The link becomes paid, and the answer is the
     * data a push to the till carries (order_id, amount, status, transaction_id, email, phone).
     */
    private JsonElement payLink(List<String> s) {
        synchronized (store) {
            JsonObject link = required(store.find("payment_links", "id", at(s, 1)), "Payment link not found");
            if ("paid".equals(Store.str(link, "status"))) throw new Fail(400, "This link has already been paid");
            link.addProperty("status", "paid");
            link.addProperty("transaction_id", StripeSim.randomId("pi_"));
            link.addProperty("paid_at", Store.now());
            Map<String, String> m = toMap(link);
            JsonObject push = new JsonObject();
            push.addProperty("order_id", firstOf(m, "unique_id", "order_id"));
            push.addProperty("amount", Store.str(link, "amount"));
            push.addProperty("status", "paid");
            push.addProperty("transaction_id", Store.str(link, "transaction_id"));
            push.addProperty("email", firstOf(m, "email"));
            push.addProperty("phone", firstOf(m, "phone_number", "mobile_number", "mobile", "phone", "customer_phone"));
            System.out.println("[push] payment link paid: " + push);
            return push;
        }
    }

    /** api/pg/...: connection token, payment intent create / capture / cancel. */
    private JsonElement paymentGateway(Req r, String op) {
        switch (op) {
            case "card-reader-connection-token":
                return stripe.connectionToken(r.param("s_location_id"));
            case "payment-intent": {
                Map<String, String> p = new LinkedHashMap<>();
                p.put("amount", r.param("amount"));
                p.put("currency", nameOr(r.param("currency"), "gbp"));
                boolean reader = !Store.isBlank(r.param("s_terminal_id"));
                p.put("capture_method", reader ? "manual" : "automatic");
                p.put("payment_method_types", reader ? "card_present" : "card");
                if (!Store.isBlank(r.param("payment_method_id"))) p.put("payment_method", r.param("payment_method_id"));
                JsonObject pi = stripe.createIntent(p);
                if ("1".equals(r.param("auto_confirm")) && pi.has("payment_method")) {
                    try {
                        stripe.confirm(pi, new LinkedHashMap<>());
                    } catch (StripeSim.CardError e) {
                        throw new Fail(400, e.getMessage());
                    }
                }
                pi.addProperty("business_id", r.param("business_id"));
                JsonObject out = new JsonObject();
                out.add("paymentIntentModel", pi);
                out.addProperty("message", "Payment intent created");
                return out;
            }
            case "payment-intent-capture":
                return stripe.capture(intentOr404(r.param("payment_intent_id")), r.param("amount"));
            case "payment-intent-cancel":
                return stripe.cancel(intentOr404(r.param("payment_intent_id")), r.param("cancellation_reason"));
            default:
                return null;
        }
    }

    private JsonObject intentOr404(String id) {
        return required(stripe.intent(id), "No such payment intent: " + id);
    }

    /**
     * Plain /stripe/... endpoints: POST payment_intents, GET payment_intents/{id},
     * POST payment_intents/{id}/confirm|capture|cancel, POST payment_methods.
     */
    private JsonElement stripe(Req r, List<String> s) {
        String a = at(s, 1), id = at(s, 2), op = at(s, 3);
        Map<String, String> p = new LinkedHashMap<>(r.query);
        p.putAll(r.form);
        Map<String, String> card = new LinkedHashMap<>(p);
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("card[") || k.startsWith("card.")) card.put(k.substring(5).replace("]", ""), e.getValue());
            if (k.startsWith("payment_method_data[card][")) card.put(k.substring(26).replace("]", ""), e.getValue());
        }
        try {
            if (a.equals("payment_methods") && r.method.equals("POST")) return stripe.createPaymentMethod(card);
            if (!a.equals("payment_intents")) throw new Fail(404, "Not found");
            // Any method without an id creates an intent here, unlike Stripe, where a GET on
            // payment_intents lists intents.
            if (id.isEmpty()) return stripe.createIntent(p);
            // An unknown id gets 404 with a top-level message in this stub, whereas Stripe nests
            // its error message in an "error" object.
            JsonObject pi = intentOr404(id);
            switch (op) {
                case "": return pi;
                case "confirm": return stripe.confirm(pi, card);
                case "capture": return stripe.capture(pi, p.get("amount_to_capture"));
                case "cancel": return stripe.cancel(pi, p.get("cancellation_reason"));
                default: throw new Fail(404, "Not found");
            }
        } catch (StripeSim.CardError e) {
            throw new CardFailure(e);
        }
    }

    // ------------------------------------------------------------------- online orders / other

    /** Online (platform) orders by section; dine-in ones are those with no order_type. */
    private JsonElement onlineHome(Req r) {
        String rest = r.q("restaurant_id");
        boolean unarchived = r.q("archive_status").equals("unarchived");
        JsonObject out = new JsonObject();
        for (String k : new String[] {"pending_orders", "pending_dinein_orders", "accepted_orders", "accepted_dinein_orders", "completed_orders", "completed_dinein_orders"}) {
            out.add(k, new JsonArray());
        }
        for (JsonObject o : Store.objects(filter("online_orders", x -> !(unarchived && Store.bool(x, "archived"))
                && (rest.isEmpty() || Store.isBlank(Store.str(x, "restaurant_id")) || rest.equals(Store.str(x, "restaurant_id")))))) {
            String status = String.valueOf(Store.str(o, "status")).toLowerCase(Locale.ROOT);
            String section = status.equals("pending") ? "pending" : status.matches("accepted|waiting|driver accepted|preparing|ready") ? "accepted" : "completed";
            String type = String.valueOf(Store.str(o, "order_type")).toLowerCase(Locale.ROOT);
            boolean dineIn = Store.isBlank(Store.str(o, "order_type")) || type.startsWith("dine");
            out.getAsJsonArray(section + (dineIn ? "_dinein" : "") + "_orders").add(o);
        }
        return out;
    }

    /** Sets an online order's status (and preparation, failed_reason when sent); answers as home. */
    private JsonElement onlineStatus(String id, Req r) {
        String status = r.param("status");
        if (Store.isBlank(status)) throw new Fail(400, "status is required");
        synchronized (store) {
            JsonObject o = store.find("online_orders", "id", id);
            if (o == null) o = store.find("online_orders", "order_number", id);
            required(o, "Order not found");
            o.addProperty("status", status);
            for (String k : new String[] {"preparation", "failed_reason", "payment_status"}) {
                if (!Store.isBlank(r.param(k))) o.addProperty(k, r.param(k));
            }
        }
        Req home = new Req();
        return onlineHome(home);
    }

    private JsonElement postcode(String pc) {
        String want = pc.replace(" ", "").toUpperCase(Locale.ROOT);
        for (JsonObject p : Store.objects(store.list("postcodes"))) {
            if (String.valueOf(Store.str(p, "postcode")).replace(" ", "").toUpperCase(Locale.ROOT).equals(want)) return p;
        }
        throw new Fail(404, "Postcode not found");
    }

    /** delivery_charges: [{max_distance, charge}], the first whose max_distance covers distance. */
    private JsonElement deliveryCharge(Req r) {
        double distance;
        try {
            distance = Double.parseDouble(r.param("distance"));
        } catch (RuntimeException e) {
            throw new Fail(400, "Invalid distance");
        }
        List<JsonObject> bands = Store.objects(store.list("delivery_charges"));
        bands.sort(Comparator.comparingDouble(b -> Store.num(b, "max_distance")));
        for (JsonObject b : bands) {
            if (distance <= Store.num(b, "max_distance")) {
                JsonObject m = new JsonObject();
                m.addProperty("distance", distance);
                m.addProperty("delivery_charge", round(Store.num(b, "charge")));
                return m;
            }
        }
        throw new Fail(400, "We do not deliver that far");
    }

    // ---------------------------------------------------------------------------------- helpers

    /** A Stripe card error thrown out of the plain /stripe routes (HTTP 402). */
    static final class CardFailure extends RuntimeException {
        CardFailure(StripeSim.CardError e) {
            super(e);
        }
    }

    /** Path segments from the first known root ("epos", "api", ...); trailing "/" dropped. */
    static List<String> segments(String path) {
        List<String> parts = new ArrayList<>(Arrays.asList(path.split("/", -1)));
        if (!parts.isEmpty() && parts.get(parts.size() - 1).isEmpty()) parts.remove(parts.size() - 1);
        for (int i = 0; i < parts.size(); i++) {
            if (ROOTS.contains(parts.get(i))) return new ArrayList<>(parts.subList(i, parts.size()));
        }
        return null;
    }

    private static String at(List<String> s, int i) {
        return i < s.size() ? s.get(i) : "";
    }

    private JsonArray filter(String list, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        synchronized (store) {
            for (JsonObject o : Store.objects(store.list(list))) if (keep.test(o)) out.add(o.deepCopy());
        }
        return out;
    }

    private static JsonArray sorted(JsonArray a) {
        List<JsonObject> l = Store.objects(a);
        l.sort(Comparator.comparing((JsonObject o) -> stamp(Store.str(o, "updated_at"))).reversed());
        JsonArray out = new JsonArray();
        l.forEach(out::add);
        return out;
    }

    private static <T> T required(T x, String message) {
        if (x == null) throw new Fail(404, message);
        return x;
    }

    private static JsonObject body(Req r) {
        if (r.json == null || !r.json.isJsonObject()) throw new Fail(400, "A JSON object body is expected");
        return r.json.getAsJsonObject();
    }

    /** "yyyy-MM-dd..." → "yyyy-MM-dd"; "dd-MM-yyyy" → "yyyy-MM-dd"; else "". */
    static String day(String s) {
        if (Store.isBlank(s)) return "";
        if (s.matches("^\\d{4}-\\d{2}-\\d{2}.*")) return s.substring(0, 10);
        if (s.matches("^\\d{2}[-/]\\d{2}[-/]\\d{4}.*")) return s.substring(6, 10) + "-" + s.substring(3, 5) + "-" + s.substring(0, 2);
        return "";
    }

    /** Time stamps as "yyyy-MM-ddTHH:mm:ss" for comparing; "" when there is none. */
    static String stamp(String s) {
        if (Store.isBlank(s) || s.length() < 19 || !s.matches("^\\d{4}-\\d{2}-\\d{2}.*")) return Store.isBlank(s) ? "" : day(s);
        return s.substring(0, 10) + "T" + s.substring(11, 19);
    }

    private static boolean inDays(String day, String from, String to) {
        String f = day(from), t = day(to);
        if (f.isEmpty() && t.isEmpty()) return true;
        if (day.isEmpty()) return false;
        return (f.isEmpty() || day.compareTo(f) >= 0) && (t.isEmpty() || day.compareTo(t) <= 0);
    }

    private static String onlineDay(JsonObject o) {
        String d = day(Store.str(o, "created"));
        return d.isEmpty() ? day(Store.str(o, "delivery_date")) : d;
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String nameOr(String s, String other) {
        return Store.isBlank(s) ? other : s;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String firstOf(Map<String, String> m, String... keys) {
        for (String k : keys) if (!Store.isBlank(m.get(k))) return m.get(k);
        return null;
    }

    private static Map<String, String> toMap(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : o.keySet()) m.put(k, Store.str(o, k));
        return m;
    }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** {"card": {"number": ..}} → "card[number]"; top-level primitives as they are. */
    private static void flatten(String prefix, JsonObject o, Map<String, String> out) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String k = prefix.isEmpty() ? e.getKey() : prefix + "[" + e.getKey() + "]";
            if (e.getValue().isJsonObject()) flatten(k, e.getValue().getAsJsonObject(), out);
            else if (e.getValue().isJsonPrimitive()) out.put(k, e.getValue().getAsString());
        }
    }
}

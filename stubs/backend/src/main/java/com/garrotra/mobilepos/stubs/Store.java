// Stand-in for the restaurant backend's database: the business data it starts from (the JSON data
// file) plus everything the tills send it (devices, orders, payments, reservations, tables, payment
// links, external payments), kept in memory and shared by the HTTP and socket.io sides.
package com.garrotra.mobilepos.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** All methods that touch the data are synchronized on the store. */
final class Store {
    /** The app's PHP_DATE_TIME_FORMAT_ZULU as the app writes and reads it (milliseconds in six digits), in UTC. */
    static final DateTimeFormatter ZULU = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.'000'SSS'Z'");

    final JsonObject data;
    private final AtomicLong ids = new AtomicLong(1000);

    private Store(JsonObject data) {
        this.data = data;
        ids.set(Math.max(1000, maxNumericId(data)));
    }

    /**
     * Reads the data file. Before parsing, the placeholders ${http_base}, ${socket_base} (base URLs
     * ending in "/"), ${today}, ${yesterday}, ${tomorrow} (yyyy-MM-dd), ${today_eee},
     * ${tomorrow_eee} (their short day names, as online booking times carry them) and ${now} (the
     * app's Zulu time stamp) are replaced, so example orders and bookings fall on the day the server runs.
     */
    static Store load(String text, String httpBase, String socketBase) {
        LocalDate today = LocalDate.now();
        text = text.replace("${http_base}", httpBase).replace("${socket_base}", socketBase)
                .replace("${today}", today.toString()).replace("${yesterday}", today.minusDays(1).toString())
                .replace("${tomorrow}", today.plusDays(1).toString()).replace("${now}", now())
                .replace("${today_eee}", today.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US))
                .replace("${tomorrow_eee}", today.plusDays(1).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US));
        return new Store(JsonParser.parseString(text).getAsJsonObject());
    }

    static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(ZULU);
    }

    String newId() {
        return Long.toString(ids.incrementAndGet());
    }

    synchronized JsonArray list(String key) {
        JsonElement e = data.get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            data.add(key, e);
        }
        return e.getAsJsonArray();
    }

    synchronized JsonObject object(String key) {
        JsonElement e = data.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    synchronized JsonObject find(String listKey, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : list(listKey)) {
            if (e.isJsonObject() && value.equals(str(e.getAsJsonObject(), field))) return e.getAsJsonObject();
        }
        return null;
    }

    /** Adds a record with a new id (when it has none) and a created_at, and returns it. */
    synchronized JsonObject add(String listKey, JsonObject record) {
        if (isBlank(str(record, "id"))) record.addProperty("id", newId());
        if (isBlank(str(record, "created_at"))) record.addProperty("created_at", now());
        record.addProperty("updated_at", now());
        list(listKey).add(record);
        return record;
    }

    // ------------------------------------------------------------------------------------ orders

    /**
     * Stores an order sent by a till (REST upload or socket event). Orders are matched by
     * unique_id, else by server id. The server gives ids to the order and to its splits, payments,
     * items, addons and ingredients that have none (references to a split by the till's own
     * _order_split_id become order_split_id), links them to the order, links or creates the
     * customer, and stamps updated_at. The stored copy drops the fields the tills keep for their
     * own database (names starting with "_"); the copy returned for the sender keeps them, so it
     * can map its rows to the server ids.
     */
    synchronized JsonObject saveOrder(JsonObject sent, String pathId) {
        JsonObject order = sent.deepCopy();
        JsonObject existing = find("orders", "unique_id", str(order, "unique_id"));
        if (existing == null && !isBlank(pathId)) existing = find("orders", "id", pathId);
        if (existing == null && !isBlank(str(order, "id"))) existing = find("orders", "id", str(order, "id"));

        String id = existing != null ? str(existing, "id") : newId();
        order.addProperty("id", id);
        if (isBlank(str(order, "display_order_id"))) {
            order.addProperty("display_order_id", existing != null && !isBlank(str(existing, "display_order_id"))
                    ? str(existing, "display_order_id") : id);
        }
        if (isBlank(str(order, "created_at"))) {
            order.addProperty("created_at", existing != null && !isBlank(str(existing, "created_at"))
                    ? str(existing, "created_at") : now());
        }
        order.addProperty("updated_at", now());
        order.addProperty("i_uploaded_on_server", true);

        JsonObject customer = saveCustomer(order.has("customer") && order.get("customer").isJsonObject()
                ? order.getAsJsonObject("customer") : null, str(order, "customer_id"), str(order, "customer_name"));
        if (order.has("customer") && order.get("customer").isJsonObject() && order.getAsJsonObject("customer").has("_id")) {
            customer.add("_id", order.getAsJsonObject("customer").get("_id"));
        }
        order.add("customer", customer);
        order.addProperty("customer_id", str(customer, "id"));
        order.addProperty("customer_name", str(customer, "name"));

        Map<String, String> splitIds = new java.util.HashMap<>();
        for (JsonObject split : objects(order.get("order_splits"))) {
            if (isBlank(str(split, "id"))) split.addProperty("id", newId());
            split.addProperty("order_id", id);
            if (!isBlank(str(split, "_id"))) splitIds.put(str(split, "_id"), str(split, "id"));
        }
        for (String childList : new String[] {"order_payments", "order_items"}) {
            for (JsonObject child : objects(order.get(childList))) {
                if (isBlank(str(child, "id"))) child.addProperty("id", newId());
                child.addProperty("order_id", id);
                if (isBlank(str(child, "order_split_id")) && splitIds.containsKey(str(child, "_order_split_id"))) {
                    child.addProperty("order_split_id", splitIds.get(str(child, "_order_split_id")));
                }
                for (String sub : new String[] {"order_item_addons", "order_item_ingredients"}) {
                    for (JsonObject x : objects(child.get(sub))) {
                        if (isBlank(str(x, "id"))) x.addProperty("id", newId());
                        x.addProperty("order_id", id);
                        x.addProperty("order_item_id", str(child, "id"));
                    }
                }
            }
        }
        JsonArray orders = list("orders");
        if (existing != null) orders.remove(existing);
        orders.add(stripLocal(order.deepCopy()));
        return order;
    }

    /** The stored copy of an order (no "_" fields), by unique_id. */
    synchronized JsonObject storedOrder(String uniqueId) {
        JsonObject o = find("orders", "unique_id", uniqueId);
        return o == null ? null : o.deepCopy();
    }

    /** Removes the order with this unique_id (or server id); returns it, or null. */
    synchronized JsonObject deleteOrder(String uniqueIdOrId) {
        JsonObject o = find("orders", "unique_id", uniqueIdOrId);
        if (o == null) o = find("orders", "id", uniqueIdOrId);
        if (o != null) list("orders").remove(o);
        return o;
    }

    /** Finds the customer by id, then by mobile; creates one when there is none. */
    synchronized JsonObject saveCustomer(JsonObject sent, String customerId, String fallbackName) {
        JsonObject c = sent != null ? stripLocal(sent.deepCopy()).getAsJsonObject() : new JsonObject();
        if (isBlank(str(c, "id")) && !isBlank(customerId)) c.addProperty("id", customerId);
        if (isBlank(str(c, "name")) && !isBlank(fallbackName)) c.addProperty("name", fallbackName);
        JsonObject existing = find("customers", "id", str(c, "id"));
        if (existing == null && !isBlank(str(c, "mobile"))) existing = find("customers", "mobile", str(c, "mobile"));
        if (existing == null) {
            if (isBlank(str(c, "name"))) c.addProperty("name", isBlank(str(c, "mobile")) ? "Walk-in customer" : str(c, "mobile"));
            return add("customers", c).deepCopy();
        }
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            if (!e.getKey().equals("id") && !e.getValue().isJsonNull()) existing.add(e.getKey(), e.getValue());
        }
        return existing.deepCopy();
    }

    /** Merges the sent fields into the stored table with the same id; returns it, or null. */
    synchronized JsonObject updateTable(String id, JsonObject sent) {
        JsonObject t = find("tables", "id", id);
        if (t == null) return null;
        for (Map.Entry<String, JsonElement> e : stripLocal(sent.deepCopy()).getAsJsonObject().entrySet()) {
            if (!e.getKey().equals("id") && !e.getValue().isJsonNull()) t.add(e.getKey(), e.getValue());
        }
        t.addProperty("updated_at", now());
        return t;
    }

    // ---------------------------------------------------------------------------------- helpers

    static JsonElement stripLocal(JsonElement e) {
        if (e.isJsonObject()) {
            Iterator<Map.Entry<String, JsonElement>> it = e.getAsJsonObject().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JsonElement> en = it.next();
                if (en.getKey().startsWith("_")) it.remove();
                else stripLocal(en.getValue());
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) stripLocal(x);
        }
        return e;
    }

    static List<JsonObject> objects(JsonElement e) {
        List<JsonObject> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) out.add(x.getAsJsonObject());
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        if (e == null || e instanceof JsonNull) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber()) {
                double d = p.getAsDouble();
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : p.getAsString();
            }
            return p.getAsString();
        }
        return e.toString();
    }

    static double num(JsonObject o, String key) {
        String s = str(o, key);
        if (isBlank(s)) return 0;
        try {
            return Double.parseDouble(s.replaceAll("[^0-9.\\-]", ""));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes"));
    }

    static boolean isBlank(String s) {
        return s == null || s.isEmpty() || s.equalsIgnoreCase("null");
    }

    private static long maxNumericId(JsonElement e) {
        long max = 0;
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (en.getKey().equals("id") && en.getValue().isJsonPrimitive()) {
                    try {
                        max = Math.max(max, Long.parseLong(en.getValue().getAsString()));
                    } catch (NumberFormatException ignored) {
                        // not numeric
                    }
                } else {
                    max = Math.max(max, maxNumericId(en.getValue()));
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) max = Math.max(max, maxNumericId(x));
        }
        return max;
    }
}

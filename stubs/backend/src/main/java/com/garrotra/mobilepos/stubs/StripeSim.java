// Stand-in for Stripe's server side (payment intents, payment methods, card checks, Terminal
// connection tokens). The backend's api/pg/... endpoints and the plain /stripe/... endpoints that the
// app's Stripe stand-in SDK classes call both work on the intents kept here.
package com.garrotra.mobilepos.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StripeSim {
    /** A card error, sent as HTTP 402 {"error": {type, code, message, decline_code}}. */
    static final class CardError extends Exception {
        final String code;
        final String declineCode;

        CardError(String code, String message) {
            this(code, code, message);
        }

        CardError(String code, String declineCode, String message) {
            super(message);
            this.code = code;
            this.declineCode = declineCode;
        }

        JsonObject toJson() {
            JsonObject e = new JsonObject();
            e.addProperty("type", "card_error");
            e.addProperty("code", code);
            e.addProperty("decline_code", declineCode);
            e.addProperty("message", getMessage());
            return e;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, JsonObject> intents = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> methods = new ConcurrentHashMap<>();
    /** Card numbers of the saved payment methods, by id, for the charge-time checks. */
    private final Map<String, String> numbers = new ConcurrentHashMap<>();

    /** Stripe's test cards that are valid payment methods but are declined when charged. */
    private static final Map<String, String[]> DECLINED_CARDS = Map.of(
            "4000000000000002", new String[] {"generic_decline", "Your card was declined."},
            "4000000000009995", new String[] {"insufficient_funds", "Your card has insufficient funds."},
            "4000000000009987", new String[] {"lost_card", "Your card was declined."},
            "4000000000000069", new String[] {"expired_card", "Your card has expired."});

    static String randomId(String prefix) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder(prefix);
        for (int i = 0; i < 24; i++) s.append(a.charAt(RANDOM.nextInt(a.length())));
        return s.toString();
    }

    /**
     * params: amount (minor units, required, > 0), currency, capture_method ("manual" or
     * "automatic"), payment_method_types ("card_present" or "card"), payment_method, description.
     */
    synchronized JsonObject createIntent(Map<String, String> p) {
        long amount = parseLong(p.get("amount"));
        // Any positive amount is accepted here; Stripe rejects amounts below its minimum charge
        // for the currency.
        if (amount <= 0) throw new IllegalArgumentException("Invalid amount: " + p.get("amount"));
        String id = randomId("pi_");
        JsonObject pi = new JsonObject();
        pi.addProperty("id", id);
        pi.addProperty("object", "payment_intent");
        pi.addProperty("amount", amount);
        pi.addProperty("amount_received", 0);
        // A missing currency falls back to gbp here, while Stripe requires currency when an intent
        // is created.
        pi.addProperty("currency", p.getOrDefault("currency", "gbp").toLowerCase(Locale.ROOT));
        pi.addProperty("client_secret", id + "_secret_" + randomId(""));
        pi.addProperty("capture_method", p.getOrDefault("capture_method", "automatic"));
        JsonArray types = new JsonArray();
        types.add(p.getOrDefault("payment_method_types", "card"));
        pi.add("payment_method_types", types);
        pi.addProperty("created", System.currentTimeMillis() / 1000);
        if (p.get("description") != null) pi.addProperty("description", p.get("description"));
        String pm = p.get("payment_method");
        if (pm != null && !pm.isEmpty()) {
            pi.addProperty("payment_method", pm);
            pi.addProperty("status", "requires_confirmation");
        } else {
            pi.addProperty("status", "requires_payment_method");
        }
        intents.put(id, pi);
        return pi;
    }

    /** Looks an intent up by id or by client secret ("pi_..._secret_..."). */
    JsonObject intent(String idOrSecret) {
        if (idOrSecret == null) return null;
        int i = idOrSecret.indexOf("_secret_");
        return intents.get(i > 0 ? idOrSecret.substring(0, i) : idOrSecret);
    }

    /**
     * Confirms with a saved payment method (payment_method) or with card fields (number,
     * exp_month, exp_year, cvc). A card failing the Luhn check, expired, with a bad CVC, or one of
     * Stripe's declining test cards (DECLINED_CARDS) declines:
     * the intent goes back to requires_payment_method with last_payment_error set, and the error
     * is thrown. Otherwise the intent becomes requires_capture (capture_method manual) or succeeded.
     */
    synchronized JsonObject confirm(JsonObject pi, Map<String, String> p) throws CardError {
        String status = Store.str(pi, "status");
        if (!"requires_payment_method".equals(status) && !"requires_confirmation".equals(status)) {
            throw new IllegalStateException("This PaymentIntent's status is " + status + " and it cannot be confirmed");
        }
        JsonObject card;
        String number;
        String pmId = p.get("payment_method");
        if ((pmId == null || pmId.isEmpty()) && p.get("number") == null) pmId = Store.str(pi, "payment_method");
        try {
            if (pmId != null && !pmId.isEmpty() && p.get("number") == null) {
                JsonObject pm = methods.get(pmId);
                if (pm == null) throw new CardError("resource_missing", "No such payment method: " + pmId);
                card = pm.getAsJsonObject("card");
                number = numbers.get(pmId);
                pi.addProperty("payment_method", pmId);
            } else {
                card = checkCard(p);
                number = cardNumber(p);
                pi.addProperty("payment_method", createPaymentMethod(p).get("id").getAsString());
            }
            String[] decline = number == null ? null : DECLINED_CARDS.get(number);
            if (decline != null) throw new CardError("card_declined", decline[0], decline[1]);
        } catch (CardError e) {
            pi.addProperty("status", "requires_payment_method");
            pi.add("last_payment_error", e.toJson());
            throw e;
        }
        pi.remove("last_payment_error");
        boolean present = pi.getAsJsonArray("payment_method_types").toString().contains("card_present");
        JsonObject details = new JsonObject();
        details.addProperty("type", present ? "card_present" : "card");
        details.add(present ? "card_present" : "card", card.deepCopy());
        JsonObject charge = new JsonObject();
        charge.addProperty("id", randomId("ch_"));
        charge.addProperty("object", "charge");
        charge.addProperty("amount", pi.get("amount").getAsLong());
        charge.addProperty("payment_intent", Store.str(pi, "id"));
        charge.add("payment_method_details", details);
        JsonObject charges = new JsonObject();
        charges.addProperty("object", "list");
        JsonArray data = new JsonArray();
        data.add(charge);
        charges.add("data", data);
        pi.add("charges", charges);
        pi.addProperty("latest_charge", Store.str(charge, "id"));
        if ("manual".equals(Store.str(pi, "capture_method"))) {
            pi.addProperty("status", "requires_capture");
            charge.addProperty("captured", false);
            charge.addProperty("status", "succeeded");
        } else {
            succeed(pi, pi.get("amount").getAsLong());
        }
        return pi;
    }

    synchronized JsonObject capture(JsonObject pi, String amountToCapture) {
        if (!"requires_capture".equals(Store.str(pi, "status"))) {
            throw new IllegalStateException("This PaymentIntent could not be captured because it has a status of "
                    + Store.str(pi, "status") + ".");
        }
        long amount = parseLong(amountToCapture);
        long max = pi.get("amount").getAsLong();
        // An amount that is missing, zero, unparseable or above the intent's amount captures the
        // full amount here, whereas Stripe answers an amount_to_capture above the capturable
        // amount with an error.
        succeed(pi, amount > 0 && amount <= max ? amount : max);
        return pi;
    }

    synchronized JsonObject cancel(JsonObject pi, String reason) {
        String status = Store.str(pi, "status");
        if ("succeeded".equals(status) || "canceled".equals(status)) {
            throw new IllegalStateException("You cannot cancel this PaymentIntent because it has a status of " + status + ".");
        }
        pi.addProperty("status", "canceled");
        // Any non-empty reason string is stored as given here; Stripe accepts only its fixed set
        // of cancellation reasons and rejects others.
        pi.addProperty("cancellation_reason", reason == null || reason.isEmpty() ? "requested_by_customer" : reason);
        return pi;
    }

    /** Card fields (number, exp_month, exp_year, cvc) → a saved payment method, or the card error. */
    synchronized JsonObject createPaymentMethod(Map<String, String> p) throws CardError {
        JsonObject card = checkCard(p);
        JsonObject pm = new JsonObject();
        pm.addProperty("id", randomId("pm_"));
        pm.addProperty("object", "payment_method");
        pm.addProperty("type", "card");
        pm.add("card", card);
        methods.put(pm.get("id").getAsString(), pm);
        numbers.put(pm.get("id").getAsString(), cardNumber(p));
        return pm;
    }

    JsonObject connectionToken(String location) {
        JsonObject t = new JsonObject();
        t.addProperty("object", "terminal.connection_token");
        t.addProperty("secret", randomId("pst_test_"));
        if (location != null && !location.isEmpty()) t.addProperty("location", location);
        return t;
    }

    private static void succeed(JsonObject pi, long amount) {
        pi.addProperty("status", "succeeded");
        pi.addProperty("amount_received", amount);
        for (JsonObject c : Store.objects(pi.getAsJsonObject("charges").get("data"))) {
            c.addProperty("captured", true);
            c.addProperty("status", "succeeded");
            c.addProperty("amount_captured", amount);
        }
    }

    private static String cardNumber(Map<String, String> p) {
        return p.getOrDefault("number", "").replaceAll("[\\s-]", "");
    }

    private static JsonObject checkCard(Map<String, String> p) throws CardError {
        String number = cardNumber(p);
        if (!number.matches("\\d{12,19}") || !luhn(number)) throw new CardError("incorrect_number", "Your card number is incorrect.");
        int month = (int) parseLong(p.get("exp_month"));
        int year = (int) parseLong(p.get("exp_year"));
        if (year < 100) year += 2000;
        if (month < 1 || month > 12) throw new CardError("invalid_expiry_month", "Your card's expiration month is invalid.");
        if (YearMonth.of(year, month).isBefore(YearMonth.now())) throw new CardError("expired_card", "Your card has expired.");
        String cvc = p.get("cvc");
        if (cvc != null && !cvc.isEmpty() && !cvc.matches("\\d{3,4}")) throw new CardError("incorrect_cvc", "Your card's security code is incorrect.");
        JsonObject card = new JsonObject();
        card.addProperty("brand", brand(number));
        card.addProperty("last4", number.substring(number.length() - 4));
        card.addProperty("exp_month", month);
        card.addProperty("exp_year", year);
        // Every card gets funding credit and country GB here whatever its number, whereas Stripe
        // reports the funding type and issuing country that belong to the card.
        card.addProperty("funding", "credit");
        card.addProperty("country", "GB");
        return card;
    }

    static boolean luhn(String digits) {
        int sum = 0;
        boolean dbl = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    private static String brand(String n) {
        if (n.startsWith("4")) return "visa";
        if (n.matches("^(5[1-5]|2[2-7]).*")) return "mastercard";
        if (n.matches("^3[47].*")) return "amex";
        if (n.matches("^(6011|65|64[4-9]).*")) return "discover";
        return "unknown";
    }

    static long parseLong(String s) {
        if (s == null) return 0;
        try {
            return Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

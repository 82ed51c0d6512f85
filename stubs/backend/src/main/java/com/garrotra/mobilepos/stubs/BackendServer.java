// Stand-in for the outside servers the till talks to: the restaurant backend (REST API and
// socket.io server) and Stripe's server side. Written from the app's calls (network/InterfaceAPI.kt,
// network/NetworkInterceptor.java, service/*), for running the app's jobs on this machine.
//
// Start:  java -jar stubs/backend/target/stub-backend-all.jar [data.json] [--http-port=8085]
//              [--socket-port=8086] [--printer-port=9100] [--host=0.0.0.0] [--public-host=127.0.0.1]
//         (or -Dbackend.data=, -Dbackend.httpPort=, -Dbackend.socketPort=, -Dbackend.printerPort=,
//         -Dbackend.host=, -Dbackend.publicHost=). Default data file: ./example-data.json, else
//         stubs/backend/example-data.json. public-host is the host the app reaches (used for the
//         ${http_base} / ${socket_base} placeholders of the data file and payment link URLs).
//
// REST (HTTP port; the socket port answers the same paths). Any prefix before the first of
// epos/ api/ tiffintom/ v1/ stripe/ pay/ is ignored, so the app's base URL ".../V2/public/" works.
// 200 replies to epos/ api/ tiffintom/ v1/ are AES-encrypted and framed as NetworkInterceptor reads
// them (see Envelope); error replies are plain JSON {"message": ...}. Requests with
// request_for=admin need the admin x-token (403 "Session expired" otherwise).
//   POST epos/login-with-otp/?request_for=admin  form phone_number[, otp] → {message} | Admin + tokens
//   POST epos/users/login/                        form username, password (PIN), mode → User + tokens
//   GET  epos/users/  ·  GET epos/users/{id}/logout  ·  POST epos/users/{id}/forget-password (password, id)
//   GET  epos/businesses/?request_for=admin       → [Business]
//   POST epos/devices/validate/{device_id}        form device_token → Device (404 if unknown)
//   POST epos/devices/  JSON Device               → Device (status = data file's new_device_status)
//   GET  epos/site-settings/, api/site-settings/, epos/print-settings/
//   POST epos/database/pull?business_id=          → {users, site_settings, ..., business}
//   GET  epos/orders?screen=dashboard  ·  GET epos/orders/latest (archived, from_date, to_date,
//        from_updated_at, order_type_id)  ·  GET epos/orders/{id}  ·  POST epos/orders/{id}/ JSON Order
//   POST epos/orders/ready-to-collect-sms/?display_order_id&mobile_number
//   GET  v1/orders/unsyncedOrders[/]?businessId&lastSyncTime&timezone → [Order]
//   GET  tiffintom/orders/home/ | v1/orders/home (restaurant_id, archive_status) → RestaurantOrderResponse
//   POST tiffintom/orders/change-status/ (order_number, status[, preparation, failed_reason]) | tiffintom/orders/{id}[/change-status] | v1/orders/{id}/...
//   GET  epos/reports/, epos/reports/full-report, epos/reports/online-order (from_date, to_date)
//        → {total_orders, total_sales, sub_total, discount, service_charge, gratuity, delivery_charge,
//           total_paid, total_due, order_types/payment_methods/order_statuses/staff: [{name, order_count, total}]}
//   GET  epos/reports/products-wise/, epos/reports/products-category-wise/ → [SalesReport]
//   GET  epos/reservations/ (reservation_status_id, from_date, to_date) · POST epos/reservations/[{id}]
//   GET  epos/tiffintom/bookings/ · POST epos/tiffintom/bookings/{id}/change-status (status, ?cancel_reason)
//   GET  epos/tiffintom/restaurants/{id}  ·  GET api/postcodes/find/{postcode}
//   POST epos/tables/ → [Table] · GET epos/tables/{id}/ · POST epos/tables/{id} JSON · POST epos/tables/status-bulk
//   POST epos/external-payments/ · POST epos/delivery-charges/calculate/ (distance)
//   GET|POST epos/tiffintom/payment-message/ · GET epos/tiffintom/payment-message/{id}/resend/
//   GET|POST /pay/{link_id}  (plain) the customer pays a link → the push data {order_id, amount, ...}
//   POST api/pg/card-reader-connection-token (s_location_id, business_id) → {secret}
//   POST api/pg/payment-intent (amount, currency, business_id, s_terminal_id | payment_method_id,
//        auto_confirm) → {paymentIntentModel: intent}; with s_terminal_id it is card_present, manual capture
//   POST api/pg/payment-intent-capture (payment_intent_id) → intent with charges.data[0]
//        .payment_method_details.card_present.{brand, last4}  ·  POST api/pg/payment-intent-cancel
// Stripe, plain JSON (form or JSON bodies; card fields as number/exp_month/exp_year/cvc, card[number],
// or {"card": {...}}):
//   POST /stripe/payment_intents (amount, currency[, capture_method, payment_method_types,
//        payment_method]) → {id, client_secret, amount, currency, status, ...}
//   GET  /stripe/payment_intents/{id or client_secret}
//   POST /stripe/payment_intents/{id}/confirm (payment_method or card fields) → status succeeded
//        (requires_capture when capture_method is manual); a card failing the Luhn check, expired or
//        with a bad CVC → 402 {"error": {type: card_error, code, message}}
//   POST /stripe/payment_intents/{id}/capture [amount_to_capture] · POST .../{id}/cancel
//   POST /stripe/payment_methods (card fields) → {id: pm_..., card: {brand, last4, ...}} or 402 error
// Socket.io (socket port): see SocketServer.
// Printer port: answers for the example data's network printer, whose port the dashboard checks
// before the till prints to it (the printing itself goes to the ZQPrinterSDK stand-in's paper
// file); 0 leaves it closed.
package com.garrotra.mobilepos.stubs;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class BackendServer {
    private BackendServer() {}

    public static void main(String[] args) throws Exception {
        String data = System.getProperty("backend.data");
        int httpPort = Integer.getInteger("backend.httpPort", 8085);
        int socketPort = Integer.getInteger("backend.socketPort", 8086);
        int printerPort = Integer.getInteger("backend.printerPort", 9100);
        String host = System.getProperty("backend.host", "0.0.0.0");
        String publicHost = System.getProperty("backend.publicHost", "127.0.0.1");
        for (String a : args) {
            if (a.startsWith("--http-port=")) httpPort = Integer.parseInt(a.substring(12));
            else if (a.startsWith("--socket-port=")) socketPort = Integer.parseInt(a.substring(14));
            else if (a.startsWith("--printer-port=")) printerPort = Integer.parseInt(a.substring(15));
            else if (a.startsWith("--host=")) host = a.substring(7);
            else if (a.startsWith("--public-host=")) publicHost = a.substring(14);
            else data = a;
        }
        Path file = Path.of(data != null ? data : Files.exists(Path.of("example-data.json")) ? "example-data.json" : "stubs/backend/example-data.json");
        String httpBase = "http://" + publicHost + ":" + httpPort + "/";
        String socketBase = "http://" + publicHost + ":" + socketPort + "/";
        Store store = Store.load(Files.readString(file), httpBase, socketBase);
        Api api = new Api(store, new StripeSim(), httpBase);

        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", ex -> {
            try (ex) {
                Api.Req r = new Api.Req();
                URI u = ex.getRequestURI();
                r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
                r.path = u.getPath();
                r.query = Api.parseQuery(u.getRawQuery());
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    if (!h.getValue().isEmpty()) r.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
                }
                r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
                r.rawBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Api.Res res = api.handle(r);
                byte[] body = res.body.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
                ex.sendResponseHeaders(res.status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();

        Set<String> events = new LinkedHashSet<>(List.of(SocketServer.EVENTS));
        for (JsonElement e : store.list("socket_events")) events.add(e.getAsString());
        SocketServer socket = new SocketServer(host, socketPort, store, api, events);
        socket.start();
        if (printerPort > 0) answerAsPrinter(host, printerPort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            socket.stop();
            http.stop(0);
        }));
        System.out.println("[backend] data " + file.toAbsolutePath());
        System.out.println("[backend] REST on " + httpBase + " (also on the socket port), socket.io on " + socketBase + " events " + events);
    }

    /** Accepts connections on the printer's port and closes them (a connect is all the check asks); a port in use is only logged. */
    private static void answerAsPrinter(String host, int port) {
        try {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        // Nothing sent over the connection is read, so a print job written here is
                        // lost; a real network printer on a raw print port prints the bytes it
                        // receives.
                        server.accept().close();
                    } catch (IOException e) {
                        if (server.isClosed()) return;
                    }
                }
            }, "printer-port");
            accept.setDaemon(true);
            accept.start();
            System.out.println("[backend] printer port " + port + " answers for the network printer");
        } catch (IOException e) {
            System.out.println("[backend] printer port " + port + " not opened: " + e.getMessage());
        }
    }
}

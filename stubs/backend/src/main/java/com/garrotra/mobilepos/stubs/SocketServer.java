// Stand-in for the restaurant backend's socket.io server, which the app's socket service
// (service/SocketIoForegroundService with io.socket:socket.io-client) connects to for live order
// events. Its port also answers the REST calls the app makes on the socket URL (v1/orders/...).
package com.garrotra.mobilepos.stubs;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.namespace.Namespace;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * A till joins the room of its business (handshake query businessId or business_id, or header
 * business-id; none: one shared room). An event it emits is handled by its payload:
 * <ul>
 * <li>an object with unique_id and isDeleteFromRunningOrder, or any object on an event whose name
 * holds "delete": the order with that unique_id is removed; the payload is passed on.</li>
 * <li>another object with unique_id: an order; stored as by POST epos/orders/{id}/, and the stored
 * order (server ids, customer, updated_at) is passed on.</li>
 * <li>an object with the id of a known table (table_status_id, locked, ...): the table is updated
 * and passed on.</li>
 * <li>anything else is passed on as it is.</li>
 * </ul>
 * The result goes to the other tills of the room under the same event name (unless the payload
 * says isEmitAll: false), and to the sender as the ack when it asks for one, else as the same event.
 * The sender's copy of an order keeps its own "_" fields, so it can map its rows to the server ids.
 * A payload that can't be handled (a delete without unique_id, ...) gets {header, message} as the
 * ack and as a {@value #ERROR_EVENT} event. A connection with a token this backend did not issue is
 * refused: in the auth payload ("token") with connect_error {header, message}; in the handshake
 * (query token or header x-token) with HTTP 401. No token: accepted.
 */
final class SocketServer {
    static final String ERROR_EVENT = "socket_error";
    /** Event names listened to; the data file's "socket_events" adds more. */
    static final String[] EVENTS = {"create_order", "update_order", "delete_order", "order_update", "table_update",
            "unlock_table", "merge_order"};

    private final SocketIOServer server;
    private final Store store;
    private final Gson gson = new Gson();
    private final ObjectMapper jackson = new ObjectMapper();

    SocketServer(String host, int port, Store store, Api api, Collection<String> events) {
        this.store = store;
        Configuration cfg = new Configuration();
        cfg.setHostname(host);
        cfg.setPort(port);
        // A client that starts on polling upgrades to websocket once its pending poll is answered,
        // which here can wait for the next ping, and what it sends meanwhile waits with it (seen as
        // a till's create_order not arriving within 30 s). Pings every second keep that wait short.
        cfg.setPingInterval(1000);
        SocketConfig sc = new SocketConfig();
        sc.setReuseAddress(true);
        cfg.setSocketConfig(sc);
        cfg.setAuthorizationListener(SocketServer::checkHandshake);
        server = new SocketIOServer(cfg);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(PACKET_HANDLER, "restBridge", new RestBridge(api));
            }
        });
        server.getNamespace(Namespace.DEFAULT_NAME).addAuthTokenListener(this::checkAuthToken);
        server.addConnectListener(this::onConnect);
        server.addDisconnectListener(c -> System.out.println("[socket] disconnected " + c.getSessionId()));
        for (String ev : events) {
            server.addEventListener(ev, Object.class, (client, data, ack) -> onEvent(client, ev, data, ack));
        }
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop();
    }

    /** A token in the v4 auth payload that this backend did not issue: connect_error {header, message}. */
    private AuthTokenResult checkAuthToken(Object auth, SocketIOClient client) {
        Object token = auth instanceof Map ? ((Map<?, ?>) auth).get("token") : null;
        if (token != null && Api.verify(token.toString(), "access") == null) {
            System.out.println("[socket] refused " + client.getSessionId() + ": invalid token");
            return new AuthTokenResult(false, error("Authentication failed", "Invalid token, please sign in again"));
        }
        return AuthTokenResult.AuthTokenResultSuccess;
    }

    /** A token in the handshake (query token or header x-token) that this backend did not issue: refused. */
    private static AuthorizationResult checkHandshake(HandshakeData h) {
        String token = first(h.getSingleUrlParam("token"), h.getHttpHeaders().get("x-token"));
        boolean ok = token == null || Api.verify(token, "access") != null;
        if (!ok) System.out.println("[socket] refused handshake: invalid token");
        return ok ? AuthorizationResult.SUCCESSFUL_AUTHORIZATION : AuthorizationResult.FAILED_AUTHORIZATION;
    }

    private void onConnect(SocketIOClient client) {
        client.joinRoom(room(business(client)));
        System.out.println("[socket] connected " + client.getSessionId() + " to " + room(business(client)));
    }

    private void onEvent(SocketIOClient client, String event, Object data, AckRequest ack) {
        JsonElement payload = toGson(data);
        JsonObject o = payload != null && payload.isJsonObject() ? payload.getAsJsonObject() : null;
        System.out.println("[socket] " + event + " from " + client.getSessionId() + ": " + shorten(String.valueOf(payload)));
        boolean toOthers = o == null || !o.has("isEmitAll") || Store.bool(o, "isEmitAll");
        if (o != null) o.remove("isEmitAll");
        JsonElement out = payload;
        JsonElement toSender = null;
        if (o != null && (o.has("isDeleteFromRunningOrder") || event.toLowerCase(Locale.ROOT).contains("delete"))) {
            String uid = Store.str(o, "unique_id");
            if (Store.isBlank(uid)) {
                refuse(client, ack, "Order not deleted", "The order's unique_id is missing");
                return;
            }
            JsonObject removed = store.deleteOrder(uid);
            if (removed != null) o.addProperty("id", Store.str(removed, "id"));
        } else if (o != null && o.has("unique_id")) {
            if (Store.isBlank(Store.str(o, "unique_id"))) {
                refuse(client, ack, "Order not saved", "The order's unique_id is empty");
                return;
            }
            toSender = store.saveOrder(o, null);
            out = store.storedOrder(Store.str(o, "unique_id"));
        } else if (o != null && store.find("tables", "id", Store.str(o, "id")) != null) {
            out = store.updateTable(Store.str(o, "id"), o);
        }
        Object wire = toWire(out);
        Object mine = toSender == null ? wire : toWire(toSender);
        if (toOthers) server.getRoomOperations(room(business(client))).sendEvent(event, client, wire);
        if (ack.isAckRequested()) ack.sendAckData(mine);
        else client.sendEvent(event, mine);
    }

    private void refuse(SocketIOClient client, AckRequest ack, String header, String message) {
        Object e = error(header, message);
        client.sendEvent(ERROR_EVENT, e);
        if (ack.isAckRequested()) ack.sendAckData(e);
    }

    private static String business(SocketIOClient client) {
        HandshakeData h = client.getHandshakeData();
        return first(h.getSingleUrlParam("businessId"), h.getSingleUrlParam("business_id"), h.getHttpHeaders().get("business-id"));
    }

    private static String room(String biz) {
        return "business:" + (biz == null ? "all" : biz);
    }

    private JsonElement toGson(Object data) {
        if (data == null) return null;
        if (data instanceof String) {
            String s = ((String) data).trim();
            if (s.startsWith("{") || s.startsWith("[")) {
                try {
                    return JsonParser.parseString(s);
                } catch (RuntimeException ignored) {
                    // plain text
                }
            }
        }
        return gson.toJsonTree(data);
    }

    private Object toWire(JsonElement e) {
        if (e == null) return null;
        try {
            return jackson.readTree(gson.toJson(e));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Object error(String header, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("header", header);
        e.addProperty("message", message);
        return toWire(e);
    }

    private static String first(String... values) {
        for (String v : values) if (v != null && !v.isEmpty()) return v;
        return null;
    }

    private static String shorten(String s) {
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }

    /** Answers plain HTTP requests (not /socket.io/) on the socket port through the REST API. */
    private static final class RestBridge extends ChannelInboundHandlerAdapter {
        private final Api api;

        RestBridge(Api api) {
            this.api = api;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            try {
                QueryStringDecoder qs = new QueryStringDecoder(req.uri());
                Api.Req r = new Api.Req();
                r.method = req.method().name();
                r.path = qs.path();
                int q = req.uri().indexOf('?');
                r.query = Api.parseQuery(q < 0 ? "" : req.uri().substring(q + 1));
                for (Map.Entry<String, String> h : req.headers()) r.headers.putIfAbsent(h.getKey().toLowerCase(Locale.ROOT), h.getValue());
                r.contentType = req.headers().get(HttpHeaderNames.CONTENT_TYPE);
                r.rawBody = req.content().toString(StandardCharsets.UTF_8);
                Api.Res res = api.handle(r);
                FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(res.status),
                        Unpooled.copiedBuffer(res.body, StandardCharsets.UTF_8));
                resp.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
                resp.headers().set(HttpHeaderNames.CONTENT_LENGTH, resp.content().readableBytes());
                resp.headers().set(HttpHeaderNames.CONNECTION, "close");
                res.headers.forEach((k, v) -> resp.headers().set(k, v));
                ctx.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
            } finally {
                req.release();
            }
        }
    }
}

/*
 * Stand-in for the driver backend (not to be had here), JDK only:
 *   POST /api/Location/DrivingRecord  the record service's uploads, kept per order
 *   /signalr/...                      the SignalR 2 hub CarHailingHub (protocol 1.3, serverSentEvents):
 *                                     negotiate, connect / reconnect, send (Login), abort
 *   POST /push?account=ID             dispatches the order in the body to that account's connections
 * Run alone: java standin.Backend PORT (loopback only).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Backend {

    private static final String HUB = "CarHailingHub";
    private static final String CLOSE = "";

    private final HttpServer server;
    private final Map<String, List<Object>> records = new ConcurrentHashMap<>();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final AtomicLong messageId = new AtomicLong();

    /** One hub connection: the account it logged in as, and what waits to go down its event stream. */
    private static class Client {
        volatile String account;
        final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Backend backend = new Backend(Integer.parseInt(args[0]));
        System.out.println("backend: http://127.0.0.1:" + backend.port());
        Thread.currentThread().join();
    }

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/api/Location/DrivingRecord", this::drivingRecord);
        server.createContext("/signalr/", this::signalr);
        server.createContext("/push", this::push);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        for (Client client : clients.values()) {
            client.outbox.add(CLOSE);
        }
        server.stop(0);
    }

    /** The points accepted so far for an order. */
    public List<Object> records(String orderId) {
        return records.getOrDefault(orderId, new ArrayList<>());
    }

    /** Sends PushOrder(order) to every connection logged in under the account; answers how many. */
    public int push(String account, String orderJson) {
        Object order = Json.parse(orderJson);
        int received = 0;
        for (Client client : clients.values()) {
            if (account.equals(client.account)) {
                client.outbox.add(invocation("PushOrder", order));
                received++;
            }
        }
        System.out.println("backend: PushOrder to " + account + " reached " + received);
        return received;
    }

    private void drivingRecord(HttpExchange exchange) throws IOException {
        String why = null;
        Map<?, ?> body = null;
        try {
            body = (Map<?, ?>) Json.parse(read(exchange.getRequestBody()));
        } catch (RuntimeException e) {
            why = "body is not a JSON object";
        }
        Object points = body == null ? null : body.get("DrivingRecords");
        if (why == null && !(body.get("OrderID") instanceof Number)) {
            why = "OrderID is not a number";
        } else if (why == null && (!(points instanceof List) || ((List<?>) points).isEmpty())) {
            why = "DrivingRecords is not a non-empty array";
        } else if (why == null) {
            for (Object point : (List<?>) points) {
                if (!(point instanceof Map) || !(((Map<?, ?>) point).get("CurrentLongitude") instanceof Number)
                        || !(((Map<?, ?>) point).get("CurrentLatitude") instanceof Number)) {
                    why = "a point lacks CurrentLongitude or CurrentLatitude";
                }
            }
        }
        if (why != null) {
            System.out.println("backend: DrivingRecord rejected: " + why);
            answer(exchange, 200, "{\"status\":1,\"message\":" + Json.write(why) + "}");
            return;
        }
        String orderId = Json.write(body.get("OrderID"));
        records.computeIfAbsent(orderId, key -> new ArrayList<>()).addAll((List<?>) points);
        System.out.println("backend: DrivingRecord order " + orderId + " driver " + body.get("DriverID") + ": " + Json.write(points));
        answer(exchange, 200, "{\"status\":0,\"message\":\"\",\"orderState\":0}");
    }

    private void signalr(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/signalr/".length());
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Client client = clients.get(query.getOrDefault("connectionToken", ""));
        if (action.equals("negotiate")) {
            String id = UUID.randomUUID().toString();
            clients.put(id, new Client());
            // Here the ConnectionToken is the ConnectionId itself, and every negotiate gives the
            // same fixed timeouts with TryWebSockets false, so a client only ever takes the
            // serverSentEvents path. An ASP.NET SignalR 2 server issues a protected token that
            // differs from the id, and it reports its own configured timeouts and whether
            // WebSockets are available.
            answer(exchange, 200, "{\"Url\":\"/signalr\",\"ConnectionToken\":\"" + id + "\",\"ConnectionId\":\"" + id
                    + "\",\"KeepAliveTimeout\":20.0,\"DisconnectTimeout\":30.0,\"TryWebSockets\":false,"
                    + "\"ProtocolVersion\":\"1.3\",\"TransportConnectTimeout\":5.0}");
        } else if (client == null) {
            answer(exchange, 400, "unknown connection");
        } else if (action.equals("connect") || action.equals("reconnect")) {
            // A reconnect opens a new stream on the same outbox and ignores any messageId the
            // client sends, so nothing already taken from the queue is sent again. A SignalR 2
            // server resends the messages that come after the client's cursor.
            stream(exchange, client);
        } else if (action.equals("send")) {
            Map<?, ?> call = (Map<?, ?>) Json.parse(form(read(exchange.getRequestBody())).get("data"));
            answer(exchange, 200, invoke(client, call));
        } else if (action.equals("abort")) {
            clients.values().remove(client);
            client.outbox.add(CLOSE);
            answer(exchange, 200, "");
        } else {
            // Any other action gets a 404 with an empty body, and that includes start and ping,
            // which an ASP.NET SignalR 2 server serves.
            answer(exchange, 404, "");
        }
    }

    /** The event stream of one connection, open until the connection is aborted or the server stops. */
    private void stream(HttpExchange exchange, Client client) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write("data: initialized\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            for (String message; (message = client.outbox.poll(5, TimeUnit.SECONDS)) != CLOSE; ) {
                // an empty object keeps the connection alive between messages
                out.write(("data: " + (message == null ? "{}" : message) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            clients.values().remove(client);
        }
    }

    /** A hub method call from the client; answers its result. */
    private String invoke(Client client, Map<?, ?> call) {
        String id = Json.write(call.get("I"));
        List<?> args = (List<?>) call.get("A");
        if (!HUB.equalsIgnoreCase(String.valueOf(call.get("H"))) || !"Login".equalsIgnoreCase(String.valueOf(call.get("M")))
                || args == null || args.size() != 5) {
            return "{\"I\":" + id + ",\"E\":" + Json.write("no hub method " + call.get("H") + "." + call.get("M")) + "}";
        }
        String account = args.get(0) instanceof String ? (String) args.get(0) : "";
        boolean accepted = !account.isEmpty() && args.get(1) instanceof String && !((String) args.get(1)).isEmpty();
        if (accepted) {
            client.account = account;
        }
        System.out.println("backend: Login " + account + " at " + args.get(2) + "," + args.get(3) + (accepted ? " accepted" : " refused"));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Account", account);
        response.put("Accepted", accepted);
        client.outbox.add(invocation("LoginResponse", response));
        return "{\"I\":" + id + ",\"R\":" + accepted + "}";
    }

    private String invocation(String method, Object argument) {
        return "{\"C\":\"" + messageId.incrementAndGet() + "\",\"M\":[{\"H\":\"" + HUB + "\",\"M\":\"" + method
                + "\",\"A\":[" + Json.write(argument) + "]}]}";
    }

    private void push(HttpExchange exchange) throws IOException {
        String account = form(exchange.getRequestURI().getRawQuery()).get("account");
        try {
            answer(exchange, 200, "{\"received\":" + push(account == null ? "" : account, read(exchange.getRequestBody())) + "}");
        } catch (RuntimeException e) {
            answer(exchange, 400, "{\"message\":\"body is not JSON\"}");
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) {
                throw new IllegalArgumentException("trailing text at " + json.at);
            }
            return value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private boolean take(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private Object value() {
            space();
            if (take('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (!take('}')) {
                    do {
                        space();
                        String key = string();
                        if (!take(':')) {
                            throw new IllegalArgumentException("':' expected at " + at);
                        }
                        map.put(key, value());
                    } while (take(','));
                    expect('}');
                }
                return map;
            }
            if (take('[')) {
                List<Object> list = new ArrayList<>();
                if (!take(']')) {
                    do {
                        list.add(value());
                    } while (take(','));
                    expect(']');
                }
                return list;
            }
            if (at < text.length() && text.charAt(at) == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return Double.valueOf(text.substring(start, at));
        }

        private void expect(char c) {
            if (!take(c)) {
                throw new IllegalArgumentException("'" + c + "' expected at " + at);
            }
        }

        private String string() {
            if (at >= text.length() || text.charAt(at) != '"') {
                throw new IllegalArgumentException("string expected at " + at);
            }
            StringBuilder out = new StringBuilder();
            for (at++; text.charAt(at) != '"'; at++) {
                char c = text.charAt(at);
                if (c == '\\') {
                    c = text.charAt(++at);
                    int simple = "\"\\/bfnrt".indexOf(c);
                    if (simple >= 0) {
                        out.append("\"\\/\b\f\n\r\t".charAt(simple));
                    } else {
                        out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
                        at += 4;
                    }
                } else {
                    out.append(c);
                }
            }
            at++;
            return out.toString();
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey())))
                            .append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite()) {
                return String.valueOf(((Double) value).longValue());
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}

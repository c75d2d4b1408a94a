// Stand-in for the host (not the real API): a small HTTP server on this machine that answers the
// REST calls the plug-ins make back to the host and to outside apps, from the data file. A caller is
// known by its session cookie, which the host's request of the moment carries.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RestServer {

    public static final String SESSION_COOKIE = "JSESSIONID";

    /** Answers one call with an object written as JSON; throws RestError for an error status. */
    public interface Route {
        Object answer(Call call) throws RestError;
    }

    /** One call: its method, path below the route's prefix, query parameters and user. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String user;

        Call(String method, String path, Map<String, String> query, String user) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.user = user;
        }
    }

    public static class RestError extends Exception {
        final int status;
        final Object body;

        public RestError(int status, String message) {
            this(status, message, null);
        }

        /** An error answered with the given body, in the JSON shape of the app that answers. */
        public RestError(int status, String message, Object body) {
            super(message);
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public RestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Answers the calls whose path starts with the prefix. */
    public void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    /** A session of the user; its id is the value of the session cookie. */
    public String login(String userName) {
        for (Map.Entry<String, String> session : sessions.entrySet()) {
            if (session.getValue().equals(userName)) {
                return session.getKey();
            }
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, userName);
        return session;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String prefix = routes.keySet().stream().filter(path::startsWith)
                    .max((a, b) -> a.length() - b.length()).orElse(null);
            if (prefix == null) {
                throw new RestError(404, "No resource at " + path);
            }
            String user = user(exchange.getRequestHeaders().getFirst("Cookie"));
            if (user == null) {
                throw new RestError(401, "Not logged in");
            }
            answer = routes.get(prefix).answer(new Call(exchange.getRequestMethod(), path.substring(prefix.length()),
                    query(exchange.getRequestURI().getRawQuery()), user));
        } catch (RestError e) {
            status = e.status;
            answer = e.body != null ? e.body : Map.of("errorMessages", new String[] {e.getMessage()});
        } catch (RuntimeException e) {
            status = 500;
            answer = Map.of("errorMessages", new String[] {String.valueOf(e)});
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String user(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}

/*
 * Stand-in for the site's two pages that the app posts to, m/apk_register.php and m/login.php,
 * for runs and tests on this machine. Plain JDK (com.sun.net.httpserver), accounts kept in memory
 * while it runs. Start it by hand with `java stubs/SiteStub.java <port>` and point the app's
 * `site` property at http://127.0.0.1:<port>/m.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteStub {
    private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    // Each form body posted, in the order it came
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SiteStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/m/apk_register.php", exchange -> answer(exchange, "application/json", register(form(exchange))));
        server.createContext("/m/login.php", exchange -> answer(exchange, "text/plain", login(form(exchange))));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SiteStub site = new SiteStub(Integer.parseInt(args[0]));
        System.out.println("Stub site on http://127.0.0.1:" + site.port() + "/m");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String register(Map<String, String> form) {
        String username = form.getOrDefault("username", "");
        if (username.isEmpty()) {
            return refusal("Please choose a username");
        }
        if (form.getOrDefault("userEmail", "").isEmpty()) {
            return refusal("Please enter your e-mail address");
        }
        if (form.getOrDefault("password1", "").isEmpty()) {
            return refusal("Please choose a password");
        }
        if (!form.get("password1").equals(form.get("password2"))) {
            return refusal("The passwords do not match");
        }
        if (accounts.putIfAbsent(username, form) != null) {
            return refusal("That username is already taken");
        }
        return "{\"success\":1,\"message\":\"Account created\"}";
    }

    private static String refusal(String why) {
        return "{\"success\":0,\"message\":\"" + why + "\"}";
    }

    private String login(Map<String, String> form) {
        Map<String, String> account = accounts.get(form.getOrDefault("username", ""));
        boolean valid = account != null && account.get("password1").equals(form.get("password"));
        return valid ? "validated" : "invalid";
    }

    // Reads a form-encoded POST body as PHP does: a field sent twice keeps its last value
    private Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

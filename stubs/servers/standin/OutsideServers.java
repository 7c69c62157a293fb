/*
 * Stand-in for the app's outside servers, for the start and the tests (not built into the app):
 * one HTTP server on 127.0.0.1:80, reached through stubs/hosts, that plays
 * - the password server: /validate?user=&password=&key= answers 2 for a key that is not the app's,
 *   1 for a user and password of its own list, 0 otherwise;
 * - the session host: /create_session_key makes a new random key, /login shows a sign-in form for a
 *   key and its post signs the key in when the user and password are right, /check_session_key
 *   answers 1 for a signed-in key, 0 otherwise;
 * - the S3 bucket (any host under .s3.amazonaws.com): GET and HEAD of the files of a folder, with
 *   Last-Modified, 404 for a missing one.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OutsideServers {
    /** The users that the password server and the session host know, with their passwords. */
    public static final Map<String, String> USERS = Map.of("vet", "anatomy");

    private final String appKey;
    private final File bucket;
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    /** appKey: the key the app sends to the password server; bucket: the folder the bucket serves. */
    public OutsideServers(String appKey, File bucket) {
        this.appKey = appKey;
        this.bucket = bucket;
    }

    public OutsideServers(String appKey) {
        this(appKey, new File("stubs/bucket"));
    }

    public OutsideServers start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        // Any host under .s3.amazonaws.com serves this one folder, and the query string is
        // ignored, unlike S3, where each bucket name has its own objects.
        if (host.endsWith(".s3.amazonaws.com")) {
            serveObject(exchange, new File(bucket, path.substring(1)));
        } else if (path.equals("/validate")) {
            String answer = !appKey.equals(query.get("key")) ? "2" : knownUser(query) ? "1" : "0";
            send(exchange, 200, answer);
        } else if (path.equals("/create_session_key")) {
            String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            sessions.put(key, false);
            send(exchange, 200, key);
        } else if (path.equals("/check_session_key")) {
            send(exchange, 200, Boolean.TRUE.equals(sessions.get(query.get("session_key"))) ? "1" : "0");
        } else if (path.equals("/login") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String key = form.get("session_key");
            if (key != null && sessions.containsKey(key) && knownUser(form)) {
                sessions.put(key, true);
                send(exchange, 200, "<html><body>Signed in.</body></html>");
            } else {
                send(exchange, 401, loginForm(key, "The user name or the password is wrong."));
            }
        } else if (path.equals("/login")) {
            send(exchange, 200, loginForm(query.get("session_key"), ""));
        } else {
            send(exchange, 404, "not found");
        }
    }

    private static boolean knownUser(Map<String, String> params) {
        String user = params.get("user");
        return user != null && USERS.containsKey(user) && USERS.get(user).equals(params.get("password"));
    }

    private static String loginForm(String key, String message) {
        String safeKey = String.valueOf(key).replaceAll("[^0-9a-zA-Z]", "");
        return "<html><body><p>" + message + "</p><form method=\"post\" action=\"/login\">"
                + "<input name=\"user\"><input name=\"password\" type=\"password\">"
                + "<input name=\"session_key\" type=\"hidden\" value=\"" + safeKey + "\">"
                + "<input type=\"submit\" value=\"Sign in\"></form></body></html>";
    }

    private static void serveObject(HttpExchange exchange, File file) throws IOException {
        // A missing object, or a folder such as the bucket root, gives 404 with the plain text
        // NoSuchKey. S3 instead answers an XML error document, and for a GET of the root it lists
        // the bucket.
        if (!file.isFile()) {
            send(exchange, 404, "NoSuchKey");
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
        if (exchange.getRequestMethod().equals("HEAD")) {
            // Only Last-Modified and Content-Length are sent here, while S3 also sends ETag and
            // Content-Type on HEAD and GET.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}

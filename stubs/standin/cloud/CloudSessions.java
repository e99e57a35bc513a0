package standin.cloud;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the stand-ins for the cloud services (Team Sharing, Access Manager, the task server): the sign-in
 * sessions a stand-in accepts. The sign-in service itself is a refusing stand-in, so a test (or a
 * person trying the program) registers the session token it gave the program here; a request is
 * served only with a registered bearer token whose JWT {@code exp} hasn't passed. Nothing is
 * signed or verified with a key.
 */
public final class CloudSessions {

    /** The signed-in user a session belongs to. */
    public record User(String email, String name) {
    }

    private final Map<String, User> sessions = new ConcurrentHashMap<>();

    /** Accepts the bearer token as the session of the user. */
    public void register(String token, String email, String name) {
        sessions.put(token, new User(email, name));
    }

    public void unregister(String token) {
        sessions.remove(token);
    }

    /**
     * Registers the sessions of a JSON file: an array of {"token", "email", "name"}.
     */
    public void load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                register(json.get("token").getAsString(), json.get("email").getAsString(),
                        json.has("name") ? json.get("name").getAsString() : null);
            }
        }
    }

    /**
     * The user of the request's bearer token; empty (after answering 401) when there is no
     * registered, unexpired session.
     */
    public Optional<User> authenticate(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        User user = token == null ? null : sessions.get(token);
        if (user == null) {
            send(exchange, 401, "{\"error\":\"Not signed in\"}");
            return Optional.empty();
        }
        if (isExpired(token)) {
            send(exchange, 401, "{\"error\":\"token expired\"}");
            return Optional.empty();
        }
        return Optional.of(user);
    }

    private static boolean isExpired(String token) {
        try {
            DecodedJWT jwt = JWT.decode(token);
            Instant expiry = jwt.getExpiresAtAsInstant();
            return expiry != null && expiry.isBefore(Instant.now());
        } catch (JWTDecodeException e) {
            return false;
        }
    }

    /** Sends a JSON answer. */
    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.close();
        }
    }

    /** The request body as JSON (an empty object for an empty body). */
    public static JsonElement readJson(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
    }
}

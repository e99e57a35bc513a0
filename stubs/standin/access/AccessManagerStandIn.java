package standin.access;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import standin.cloud.CloudSessions;
import standin.cloud.SignedInStandIn;

/**
 * Stand-in for the Access Manager server (centrally managed connections), which can't be had here.
 * A plain HTTP server on 127.0.0.1 behind the cloud sign-in (bearer tokens registered in
 * {@link #sessions()}) that keeps the accounts and connections it is sent in memory:
 * <ul>
 * <li>{@code POST /api/v1/accounts} {"name", "members": [emails]} creates an account (the caller is
 * a member) and answers it with its id; {@code POST /api/v1/accounts/<id>/connections} {"name",
 * "uri", "readOnly", "enabled"} adds a connection to an account the caller belongs to.</li>
 * <li>{@code GET /api/v1/accounts} lists the caller's accounts with their connections (id, name,
 * readOnly, enabled); {@code GET /api/v1/accounts/<account>/connections/<id>/uri} answers
 * {"uri": ...}.</li>
 * </ul>
 * Point the program at it with the Access Manager endpoint of the preferences (or
 * {@code -D3t.accessManager.url=http://127.0.0.1:<port>}). Runs by hand:
 * {@code java standin.access.AccessManagerStandIn [port] [sessions.json]} (default port 8793); tests
 * start it in-process with {@link #start(int)}.
 */
public final class AccessManagerStandIn extends SignedInStandIn {

    private static final String PREFIX = "/api/v1/accounts";

    private record Connection(String id, String name, String uri, boolean readOnly, boolean enabled) {
    }

    private static final class Account {
        final String id;
        final String name;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, Connection> connections = new LinkedHashMap<>();

        Account(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();

    private AccessManagerStandIn(int port) throws IOException {
        super(port, PREFIX);
    }

    /** Starts the stand-in on the port (0 picks a free one). */
    public static AccessManagerStandIn start(int port) throws IOException {
        AccessManagerStandIn standIn = new AccessManagerStandIn(port);
        standIn.server.start();
        return standIn;
    }

    @Override
    protected void handle(HttpExchange exchange, CloudSessions.User user) throws IOException {
        String email = user.email();
        String method = exchange.getRequestMethod();
        String rest = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String[] parts = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
        System.out.println(method + " " + exchange.getRequestURI() + " by " + email);
        synchronized (this) {
            if (parts.length == 0 && method.equals("GET")) {
                CloudSessions.send(exchange, 200, listAccounts(email).toString());
            } else if (parts.length == 0 && method.equals("POST")) {
                JsonObject body = CloudSessions.readJson(exchange).getAsJsonObject();
                Account account = new Account(UUID.randomUUID().toString(), body.get("name").getAsString());
                account.members.add(email);
                if (body.has("members")) {
                    body.getAsJsonArray("members").forEach(m -> account.members.add(m.getAsString()));
                }
                accounts.put(account.id, account);
                CloudSessions.send(exchange, 201, accountJson(account).toString());
            } else if (parts.length == 2 && parts[1].equals("connections") && method.equals("POST")) {
                Account account = memberAccount(parts[0], email);
                if (account == null) {
                    CloudSessions.send(exchange, 404, "{\"error\":\"No such account\"}");
                    return;
                }
                JsonObject body = CloudSessions.readJson(exchange).getAsJsonObject();
                String uri = body.get("uri").getAsString();
                if (!uri.startsWith("mongodb://") && !uri.startsWith("mongodb+srv://")) {
                    CloudSessions.send(exchange, 400, "{\"error\":\"Not a MongoDB connection string\"}");
                    return;
                }
                Connection connection = new Connection(UUID.randomUUID().toString(), body.get("name").getAsString(),
                        uri, body.has("readOnly") && body.get("readOnly").getAsBoolean(),
                        !body.has("enabled") || body.get("enabled").getAsBoolean());
                account.connections.put(connection.id(), connection);
                CloudSessions.send(exchange, 201, connectionJson(connection).toString());
            } else if (parts.length == 4 && parts[1].equals("connections") && parts[3].equals("uri")
                    && method.equals("GET")) {
                Account account = memberAccount(parts[0], email);
                Connection connection = account == null ? null : account.connections.get(parts[2]);
                if (connection == null) {
                    CloudSessions.send(exchange, 404, "{\"error\":\"No such connection\"}");
                } else {
                    CloudSessions.send(exchange, 200, "{\"uri\":" + GSON.toJson(connection.uri()) + "}");
                }
            } else {
                CloudSessions.send(exchange, 404, "{\"error\":\"Not found\"}");
            }
        }
    }

    private Account memberAccount(String id, String email) {
        Account account = accounts.get(id);
        return account != null && account.members.contains(email) ? account : null;
    }

    private JsonArray listAccounts(String email) {
        JsonArray array = new JsonArray();
        accounts.values().stream().filter(a -> a.members.contains(email)).forEach(a -> array.add(accountJson(a)));
        return array;
    }

    private static JsonObject accountJson(Account account) {
        JsonObject json = new JsonObject();
        json.addProperty("id", account.id);
        json.addProperty("name", account.name);
        JsonArray connections = new JsonArray();
        account.connections.values().forEach(c -> connections.add(connectionJson(c)));
        json.add("connections", connections);
        return json;
    }

    private static JsonObject connectionJson(Connection connection) {
        JsonObject json = new JsonObject();
        json.addProperty("id", connection.id());
        json.addProperty("name", connection.name());
        json.addProperty("readOnly", connection.readOnly());
        json.addProperty("enabled", connection.enabled());
        return json;
    }

    public static void main(String[] args) throws IOException {
        run(args, "standin.access.port", 8793, AccessManagerStandIn::start, "Access Manager stand-in");
    }
}

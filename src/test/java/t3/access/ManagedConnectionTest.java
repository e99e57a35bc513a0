package t3.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.eldanex.gui.StandInWindow;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionOperation;
import standin.access.AccessManagerStandIn;
import t3.common.auth.model.AuthToken;

/** Issue 28, job 2: a centrally managed connection from the Access Manager stand-in connects to MongoDB. */
class ManagedConnectionTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    /** The account administrator's side: what the stand-in is sent (not the program's). */
    private static JsonObject post(String url, String token, JsonObject body) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void managedConnectionLoadsAndConnectsToTheMongoStandIn() throws Exception {
        try (AccessManagerStandIn access = AccessManagerStandIn.start(0); StandInWindow w = StandInWindow.open()) {
            String jwt = JWT.create().withSubject("ada").withClaim("email", "ada@example.org")
                    .withExpiresAt(Instant.now().plusSeconds(3600)).sign(Algorithm.HMAC256("test-session"));
            access.sessions().register(jwt, "ada@example.org", "Ada");
            JsonObject account = new JsonObject();
            account.addProperty("name", "Team");
            String accountId = post(access.getUrl() + "/api/v1/accounts", jwt, account).get("id").getAsString();
            JsonObject managed = new JsonObject();
            managed.addProperty("name", "Shop (managed)");
            managed.addProperty("uri", w.server.getUri());
            managed.addProperty("readOnly", true);
            managed.addProperty("enabled", true);
            post(access.getUrl() + "/api/v1/accounts/" + accountId + "/connections", jwt, managed);

            SessionManager.getInstance().setToken(new AuthToken(jwt, "refresh", 3600));
            try {
                AccessManager.getInstance().configure(true, access.getUrl());
                AccessManager.getInstance().loadConnections();
                ConnectionList tree = AccessManager.getInstance().getConnections();
                assertEquals(1, tree.getItems().size());
                ConnectionConfig config = tree.getItems().get(0).getChildren().get(0);
                assertEquals("Shop (managed)", config.getName());
                assertTrue(config.isReadOnly());

                Connection connection = w.app.connect(config, true, ConnectionOperation.CONNECT);
                w.pump();
                try {
                    assertTrue(connection != null && connection.isConnected(), "connected to the MongoDB stand-in");
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            } finally {
                SessionManager.getInstance().setToken(null);
            }
        }
    }
}

/*
 * Stateless, package-private reader: getAccounts and getConnectionUri both call getJson, which
 * checks the configured server and the live session token, sends an authenticated GET and parses
 * the answer as JSON. Configuration, session, HTTP-status and I/O problems all surface as
 * IllegalStateException. loadSessionConfig makes no request; it reads the claims of the current
 * token, falling back to the stored one.
 */
package t3.access;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import t3.access.config.model.AccountInfo;
import t3.access.config.model.SessionConfig;
import t3.access.settings.AccessManagerSettings;
import t3.access.settings.TokenStore;
import t3.common.auth.model.AuthToken;
import t3.common.cloud.http.HttpClient;
import t3.common.cloud.http.HttpResponse;

/**
 * Reads the configuration Access Manager hands out to the signed-in user: the accounts with the
 * connections they grant ({@code GET {server}/api/v1/accounts}), each connection's connection string
 * ({@code GET {server}/api/v1/accounts/{account}/connections/{connection}/uri}) and the identity of the
 * session (from the claims of the session's access token). Requests carry the session's bearer token.
 */
final class ConfigStore {

    /**
     * Prefix of every path handed to getJson; visible to the package.
     */
    static final String API_PATH = "/api/v1";
    private static final int TIMEOUT_MILLIS = 15_000;
    private static final Gson GSON = new Gson();

    /**
     * The accounts of the signed-in user, each with its connections.
     *
     * @throws IllegalStateException when Access Manager is not configured, there is no session, or
     *     the server can't be read
     */
    List getAccounts() {
        JsonElement body = getJson(API_PATH + "/accounts");
        // Accepts an object with an "accounts" array or a bare array; any other shape makes
        // getAsJsonArray throw IllegalStateException.
        JsonArray array = body.isJsonObject() && body.getAsJsonObject().has("accounts")
                ? body.getAsJsonObject().getAsJsonArray("accounts")
                : body.getAsJsonArray();
        List<AccountInfo> accounts = new ArrayList<>();
        for (JsonElement element : array) {
            // Each element becomes one AccountInfo through plain Gson, in the server's order.
            accounts.add(GSON.fromJson(element, AccountInfo.class));
        }
        return accounts;
    }

    /**
     * The connection string of a connection of the account.
     *
     * @throws IllegalStateException when it can't be read
     */
    String getConnectionUri(String connectionId, String accountId) {
        // Both ids are URL-encoded as path segments, so an id "a b" appears as "a%20b"; null
        // becomes empty text.
        JsonElement body = getJson(API_PATH + "/accounts/" + encode(accountId) + "/connections/"
                + encode(connectionId) + "/uri");
        // The answer may be {"uri": "..."} or a bare JSON string; a missing or null value raises
        // the documented exception.
        JsonElement uri = body.isJsonObject() ? body.getAsJsonObject().get("uri") : body;
        if (uri == null || uri.isJsonNull()) {
            throw new IllegalStateException("Access Manager sent no connection string for " + connectionId);
        }
        return uri.getAsString();
    }

    /**
     * The session id ({@code sid}, else {@code jti}), user id ({@code sub}) and expiry ({@code exp}) of
     * the current session token; all null when there is no token.
     */
    SessionConfig loadSessionConfig() {
        AuthToken token = currentToken();
        // Without a usable token the result is an all-null SessionConfig, not an exception.
        if (token == null || token.getAccessToken() == null) {
            return new SessionConfig(null, null, null);
        }
        // decode reads the claims from the token text alone, with no request; text that isn't a
        // JWT makes it throw.
        DecodedJWT jwt = JWT.decode(token.getAccessToken());
        // sid is preferred; only when it is absent does the standard jti claim serve as session
        // id.
        String sessionId = jwt.getClaim("sid").asString();
        // Null when the token has no exp claim.
        Instant expiry = jwt.getExpiresAtAsInstant();
        return new SessionConfig(sessionId != null ? sessionId : jwt.getId(), jwt.getSubject(), expiry);
    }

    /**
     * The token of the running session; while the session itself is being set up, the stored one.
     */
    private static AuthToken currentToken() {
        SessionManager sessions = SessionManager.getInstance();
        AuthToken token = sessions == null ? null : sessions.getToken();
        // The live session's token wins; otherwise the one TokenStore loads, or null when neither
        // exists.
        return token != null ? token : TokenStore.getInstance().load().orElse(null);
    }

    private static JsonElement getJson(String path) {
        String server = AccessManagerSettings.getInstance().getServerUrl();
        // A blank or missing server setting fails before any token lookup.
        if (StringUtils.isBlank(server)) {
            throw new IllegalStateException("Access Manager is not configured");
        }
        SessionManager sessions = SessionManager.getInstance();
        // Unlike currentToken, this uses only the live session's token, with no fallback to the
        // stored one.
        AuthToken token = sessions == null ? null : sessions.getToken();
        if (token == null) {
            throw new IllegalStateException("Not signed in to Access Manager");
        }
        // Surrounding whitespace and one trailing slash are removed, so " host/ " joined with
        // "/api/v1/accounts" gives "host/api/v1/accounts".
        URI uri = URI.create(StringUtils.removeEnd(server.strip(), "/") + path);
        try {
            HttpResponse response = HttpClient.createClient().get(uri)
                    .bearerToken(token.getAccessToken())
                    .connectTimeout(TIMEOUT_MILLIS)
                    .readTimeout(TIMEOUT_MILLIS)
                    .execute();
            // Any non-2xx status fails, quoting the first 200 characters of the body.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IllegalStateException("Access Manager answered HTTP " + response.statusCode()
                        + " for " + uri + ": " + StringUtils.abbreviate(response.body(), 200));
            }
            return JsonParser.parseString(response.body());
        } catch (IOException e) {
            // I/O failures are wrapped so callers only have to catch IllegalStateException for
            // network problems.
            throw new IllegalStateException("Could not reach Access Manager at " + uri, e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

/*
 * Talks JSON over HTTP to the licence server for sign-in, activation, fetching a licence,
 * releasing a seat and reachability checks. Every public call goes through send, which builds the
 * request from the base URL and a path, sends it with the shared HttpClient and turns the body
 * into a JsonObject. A non-2xx answer becomes a LicenseServerException, and string turns a missing
 * field into an IOException. Sign-in takes two steps: requestLogin opens a request and returns the
 * browser page, then pollLogin is called repeatedly with the request id until it returns a licence
 * key.
 */
package t3.common.license.server;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

/**
 * Client of the licence and account server (sign-in, activation). The server's base URL is the
 * system property {@value #URL_PROPERTY}, by default {@value #DEFAULT_URL}. Every answer other
 * than 2xx is an error; a licence the server hands out is a signed licence key that the caller
 * must verify against the vendor key before it counts.
 */
public class LicenseServerClient {

    public static final String URL_PROPERTY = "3t.licenseServer.url";
    public static final String DEFAULT_URL = "https://license.vendor.example/api/v1";

    /**
     * Used both as the connect timeout of the HttpClient and as the per-request timeout of calls
     * that take no timeout argument.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private final String baseUrl;
    private final HttpClient http;

    public LicenseServerClient() {
        this(getServerUrl());
    }

    public LicenseServerClient(String baseUrl) {
        // Drops one trailing slash so that joining the base with a path that starts with "/" never
        // yields a double slash.
        this.baseUrl = StringUtils.removeEnd(baseUrl, "/");
        // One client per instance, reused for all requests; with Redirect.NORMAL, redirects are
        // followed except from HTTPS to HTTP.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(DEFAULT_TIMEOUT_MS))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * The configured server URL.
     */
    public static String getServerUrl() {
        String configured = System.getProperty(URL_PROPERTY);
        // A blank property counts as unset; a value that is set is trimmed.
        return StringUtils.isBlank(configured) ? DEFAULT_URL : configured.trim();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Checks that the server answers.
     *
     * @throws IOException when it can't be reached or refuses
     */
    public void checkConnectivity(int timeoutMillis) throws IOException {
        // The answer body is ignored; only a 2xx status matters.
        send("GET", "/status", null, timeoutMillis);
        Logger.info("License server {} is reachable", baseUrl);
    }

    /**
     * Opens a sign-in request: the server answers with the request's id and the page where the
     * user signs in with the browser.
     */
    public LoginRequest requestLogin(String installationId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("installationId", installationId);
        JsonObject answer = send("POST", "/login-requests", body, DEFAULT_TIMEOUT_MS);
        // Both fields are required; an answer lacking either one throws IOException.
        return new LoginRequest(string(answer, "requestId"), string(answer, "loginUrl"));
    }

    /**
     * Asks whether the sign-in request was completed in the browser.
     *
     * @return the signed licence key of the account, or null while the user has not signed in yet
     */
    public String pollLogin(String requestId) throws IOException {
        JsonObject answer = send("GET", "/login-requests/" + requestId, null, DEFAULT_TIMEOUT_MS);
        // A missing or JSON-null "license" field means the user has not finished signing in; any
        // other value is returned as a string.
        return answer.has("license") && !answer.get("license").isJsonNull() ? answer.get("license").getAsString() : null;
    }

    /**
     * Activates this installation with the code shown in the browser.
     *
     * @return the signed licence key of the account
     */
    public String activateWithCode(String installationId, String code) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("installationId", installationId);
        body.addProperty("code", code);
        // Unlike pollLogin, a missing licence here is an error and is thrown as IOException.
        return string(send("POST", "/activations", body, DEFAULT_TIMEOUT_MS), "license");
    }

    /**
     * The signed licence key currently assigned to this installation.
     */
    public String fetchLicense(String installationId) throws IOException {
        return string(send("GET", "/activations/" + installationId, null, DEFAULT_TIMEOUT_MS), "license");
    }

    /**
     * Releases this installation's seat.
     */
    public void deactivate(String installationId) throws IOException {
        send("DELETE", "/activations/" + installationId, null, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Checks that the server knows the enterprise identity provider of the domain (single sign on).
     */
    public void checkSsoDomain(String domain, int timeoutMillis) throws IOException {
        // The domain is URL-encoded so that it stays one path segment, even when it contains
        // spaces or slashes.
        send("GET", "/sso/domains/" + java.net.URLEncoder.encode(domain, StandardCharsets.UTF_8), null, timeoutMillis);
        Logger.info("License server {} knows the SSO domain {}", baseUrl, domain);
    }

    private JsonObject send(String method, String path, JsonObject body, int timeoutMillis) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofMillis(timeoutMillis))
                .header("Accept", "application/json");
        // Requests with a body carry a JSON content type; the others are sent with no body.
        if (body != null) {
            request.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        } else {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        }
        HttpResponse<String> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while contacting the license server", e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid license server URL: " + baseUrl, e);
        }
        // The body is parsed before the status check so that an error answer can supply its
        // "error" text.
        JsonObject answer = parse(response.body());
        // Integer division keeps only the status class: 201 gives 2 and passes, while 404 or 500
        // give 4 or 5 and throw.
        if (response.statusCode() / 100 != 2) {
            // Example: a 403 answer whose body has an "error" field of "seat limit" throws with
            // the reason "seat limit"; without that field the reason is "HTTP 403".
            String reason = answer.has("error") ? answer.get("error").getAsString() : "HTTP " + response.statusCode();
            throw new LicenseServerException(response.statusCode(), reason);
        }
        return answer;
    }

    private static JsonObject parse(String text) {
        try {
            // Blank bodies are read as an empty object, and so are non-object JSON values and text
            // that isn't JSON at all, so callers never get null.
            JsonElement element = JsonParser.parseString(text == null || text.isBlank() ? "{}" : text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject answer, String name) throws IOException {
        // A missing field and a JSON-null field are treated alike.
        if (!answer.has(name) || answer.get(name).isJsonNull()) {
            throw new IOException("The license server's answer lacks '" + name + "'");
        }
        return answer.get(name).getAsString();
    }

    /**
     * A sign-in request opened on the server.
     */
    public record LoginRequest(String requestId, String loginUrl) {
    }
}

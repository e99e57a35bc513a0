/*
 * Collects the parts of one HTTP call in mutable fields through chained setters, and sends it with
 * the JDK HttpClient when execute is called. Each of get, post, put and delete overwrites method,
 * URL and body together, so the last one called wins. The bearer token and timeouts may be set in
 * any order before execute. A new JDK client is built for each execute, and timeouts are rethrown
 * as SocketTimeoutException whose message tells a connect timeout from a read timeout.
 */
package t3.common.cloud.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.google.gson.JsonElement;

/**
 * One JSON request to a cloud service (Access Manager, the task server), built fluently: method and URL,
 * an optional bearer token and timeouts, then {@link #execute()}.
 */
public final class HttpClient {

    /**
     * Applies separately to connecting and to waiting for the answer: 30,000 ms is 30 seconds
     * each.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30_000;

    private String method = "GET";
    private URI uri;
    private String body;
    private String bearerToken;
    private int connectTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private int readTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;

    private HttpClient() {
    }

    public static HttpClient createClient() {
        return new HttpClient();
    }

    public HttpClient get(URI uri) {
        return request("GET", uri, null);
    }

    /** A POST of the JSON value. */
    public HttpClient post(URI uri, JsonElement json) {
        // The body is the element's compact JSON text from toString. A null element throws
        // NullPointerException here.
        return request("POST", uri, json.toString());
    }

    public HttpClient put(URI uri, JsonElement json) {
        return request("PUT", uri, json.toString());
    }

    public HttpClient delete(URI uri) {
        return request("DELETE", uri, null);
    }

    private HttpClient request(String method, URI uri, String body) {
        this.method = method;
        this.uri = uri;
        this.body = body;
        return this;
    }

    public HttpClient bearerToken(String token) {
        this.bearerToken = token;
        return this;
    }

    public HttpClient connectTimeout(int millis) {
        this.connectTimeoutMillis = millis;
        return this;
    }

    public HttpClient readTimeout(int millis) {
        this.readTimeoutMillis = millis;
        return this;
    }

    /**
     * Sends the request and waits for the answer; redirects are not followed.
     *
     * @throws IOException when the request fails before the server answers (a read timeout is a
     *     {@link java.net.SocketTimeoutException} whose message doesn't mention connecting)
     */
    public HttpResponse execute() throws IOException {
        if (uri == null) {
            throw new IllegalStateException("No request URL");
        }
        // connectTimeout bounds only establishing the connection. The request timeout set below
        // bounds the wait for the response.
        java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(connectTimeoutMillis))
                .followRedirects(java.net.http.HttpClient.Redirect.NEVER)
                .build();
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(readTimeoutMillis))
                .header("Accept", "application/json");
        if (bearerToken != null) {
            builder.header("Authorization", "Bearer " + bearerToken);
        }
        // Only a request with a body gets Content-Type. GET and DELETE go out with an empty body.
        if (body != null) {
            builder.header("Content-Type", "application/json");
            builder.method(method, BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        } else {
            builder.method(method, BodyPublishers.noBody());
        }
        try {
            java.net.http.HttpResponse<String> response = client.send(builder.build(),
                    BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Every status, including 4xx and 5xx, is returned as a response rather than thrown.
            return new HttpResponse(response.statusCode(), response.body());
        } catch (java.net.http.HttpConnectTimeoutException e) {
            throw new java.net.SocketTimeoutException("connect timed out: " + e.getMessage());
        } catch (java.net.http.HttpTimeoutException e) {
            throw new java.net.SocketTimeoutException("Read timed out");
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up still see the
            // thread as interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + uri, e);
        }
    }
}

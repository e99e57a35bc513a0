/*
 * Immutable status and body of an answer, with a null body stored as empty text. statusCode and
 * getStatusCode return the same value.
 */
package t3.common.cloud.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The status code and body of an answered HTTP request.
 */
public final class HttpResponse {

    private final int statusCode;
    private final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body == null ? "" : body;
    }

    public int statusCode() {
        return statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String body() {
        return body;
    }

    /**
     * The body as a JSON object.
     *
     * @throws com.google.gson.JsonParseException when the body is not JSON
     * @throws IllegalStateException when the body is JSON but not an object
     */
    public JsonObject jsonBody() {
        // An empty body fails too: parseString gives JsonNull, and its getAsJsonObject throws
        // IllegalStateException.
        return JsonParser.parseString(body).getAsJsonObject();
    }
}

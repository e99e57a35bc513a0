/*
 * Carries an error returned by the sharing API, built by Gson from its JSON body. Each field is
 * read from the JSON and never written back. getMessage returns the parsed message, not a detail
 * message passed to a constructor.
 */
package sharing.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ApiException extends Exception {

    private static final Gson GSON = t3.utils.u.GsonFactory.createGson();

    @SerializedName("type")
    @Expose(serialize = false)
    private String type;

    @SerializedName("message")
    @Expose(serialize = false)
    private String message;

    @SerializedName("errorClass")
    @Expose(serialize = false)
    private String errorClass;

    @SerializedName("errorProperties")
    @Expose(serialize = false)
    Map errorProperties;

    @SerializedName("retryable")
    @Expose(serialize = false)
    private boolean retryable;

    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * Gson returns null for null input, so callers can get null back instead of an exception.
     */
    public static ApiException fromJson(String json) {
        return GSON.fromJson(json, ApiException.class);
    }
}

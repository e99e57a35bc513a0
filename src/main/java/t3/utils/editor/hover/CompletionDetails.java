/*
 * Holds a completion entry's signature and documentation and round-trips them through a small JSON
 * object, so the details can travel as a string and be rebuilt with fromJson.
 */
package t3.utils.editor.hover;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The details of a completion entry shown in its hover: the signature and the documentation.
 */
public final class CompletionDetails {

    /**
     * One shared Gson instance; Gson is thread-safe and reusable.
     */
    private static final Gson GSON = new Gson();

    private final String signature;
    private final String documentation;

    private CompletionDetails(String signature, String documentation) {
        this.signature = signature;
        this.documentation = documentation;
    }

    public static CompletionDetails of(String signature, String documentation) {
        return new CompletionDetails(signature, documentation);
    }

    /** Reads details written by {@link #toJson()}. */
    public static CompletionDetails fromJson(String json) {
        JsonObject o = GSON.fromJson(json, JsonObject.class);
        // A missing property reads back as null, matching toJson, which leaves out null parts.
        return new CompletionDetails(o.has("signature") ? o.get("signature").getAsString() : null,
                o.has("documentation") ? o.get("documentation").getAsString() : null);
    }

    public String getSignature() {
        return signature;
    }

    public String getDocumentation() {
        return documentation;
    }

    public String toJson() {
        JsonObject o = new JsonObject();
        // For example, of("f(x)", null) gives {"signature":"f(x)"}.
        if (signature != null) {
            o.addProperty("signature", signature);
        }
        if (documentation != null) {
            o.addProperty("documentation", documentation);
        }
        return GSON.toJson(o);
    }
}

/*
 * Wraps one numbered language service living inside TypeScriptEngine's JavaScript host. Each
 * method checks the released flag, then runs a host function with its id on the engine's thread
 * through engine.call. It turns the JSON string returned into CompletionInfo or
 * CompletionEntryDetails objects. updateScript should come first, since the host starts each
 * service with empty text.
 */
package t3.utils.typescript;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.graalvm.polyglot.Value;

/**
 * A TypeScript language service for one script: it is given the script's text and answers which
 * names can be completed at a position, with their signatures and documentation.
 */
public final class LanguageService {

    private static final Gson GSON = new Gson();

    private final TypeScriptEngine engine;
    private final int id;
    /**
     * Volatile because release may happen on a different thread from later calls, which must then
     * see the flag.
     */
    private volatile boolean released;

    LanguageService(TypeScriptEngine engine, int id) {
        this.engine = engine;
        this.id = id;
    }

    /** Sets the script's text. */
    public void updateScript(String text) throws TypeScriptException {
        check();
        engine.call(() -> {
            engine.host().getMember("update").execute(id, text);
            return null;
        });
    }

    /** The names offered at the position, or null when there are none. */
    public CompletionInfo getCompletions(int position) throws TypeScriptException {
        check();
        String json = engine.call(() -> {
            Value v = engine.host().getMember("completions").execute(id, position);
            // The host returns null when TypeScript finds nothing to offer at the position; that
            // becomes a null result here rather than an empty CompletionInfo.
            return v.isNull() ? null : v.asString();
        });
        if (json == null) {
            return null;
        }
        JsonObject o = GSON.fromJson(json, JsonObject.class);
        List<CompletionEntry> entries = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("entries")) {
            JsonObject entry = e.getAsJsonObject();
            entries.add(new CompletionEntry(entry.get("name").getAsString(), entry.get("kind").getAsString(),
                    entry.get("kindModifiers").getAsString()));
        }
        return new CompletionInfo(entries, o.get("global").getAsBoolean());
    }

    /** The signatures and documentation of the names offered at the position. */
    public Map<String, CompletionEntryDetails> getCompletionEntryDetails(int position, List<String> names)
            throws TypeScriptException {
        check();
        Map<String, CompletionEntryDetails> result = new LinkedHashMap<>();
        // No names means no engine call at all and an empty map.
        if (names == null || names.isEmpty()) {
            return result;
        }
        // The names travel as one JSON array string. The host answers in the order of names, but
        // only for names TypeScript has details for, so any others are absent from the map. A
        // repeated name keeps its last answer.
        String json = engine.call(() -> engine.host().getMember("details").execute(id, position, GSON.toJson(names)).asString());
        for (JsonElement e : GSON.fromJson(json, JsonArray.class)) {
            JsonObject d = e.getAsJsonObject();
            String name = d.get("name").getAsString();
            result.put(name, new CompletionEntryDetails(name, parts(d.getAsJsonArray("displayParts")),
                    parts(d.getAsJsonArray("documentation"))));
        }
        return result;
    }

    /**
     * Turns a JSON array of text-and-kind objects into parts; a missing array gives an empty one.
     */
    private static SymbolDisplayPart[] parts(JsonArray array) {
        if (array == null) {
            return new SymbolDisplayPart[0];
        }
        SymbolDisplayPart[] parts = new SymbolDisplayPart[array.size()];
        for (int i = 0; i < parts.length; i++) {
            JsonObject p = array.get(i).getAsJsonObject();
            parts[i] = new SymbolDisplayPart(p.get("text").getAsString(), p.get("kind").getAsString());
        }
        return parts;
    }

    /** Drops what the service computed for earlier texts. */
    public void clearCache() {
        if (released) {
            return;
        }
        // Failures are only logged at debug level, so clearing never throws to the caller.
        try {
            engine.call(() -> {
                engine.host().getMember("clear").execute(id);
                return null;
            });
        } catch (TypeScriptException e) {
            org.pmw.tinylog.Logger.debug(e, "Could not clear the TypeScript cache");
        }
    }

    /** Frees the service; it can't be used afterwards. */
    public void release() throws TypeScriptException {
        if (released) {
            return;
        }
        // The flag is set before the host call, so the service counts as released even when that
        // call fails or times out.
        released = true;
        engine.call(() -> {
            engine.host().getMember("release").execute(id);
            return null;
        });
    }

    private void check() throws TypeScriptException {
        if (released) {
            throw new TypeScriptException("The language service was released");
        }
    }
}

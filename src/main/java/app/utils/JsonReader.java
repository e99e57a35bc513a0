/*
 * Maps JSON text onto Jackson-annotated classes through one shared ObjectMapper. Properties the
 * target class lacks are ignored rather than failing.
 */
package app.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON (e.g. a server's answer written with Document.toJson) into annotated model classes; fields the
 * model does not know are skipped.
 */
public final class JsonReader {

    /**
     * An ObjectMapper is thread-safe once configured, so one static instance serves all callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonReader() {
    }

    public static <T> T read(String json, Class<T> type) throws JsonProcessingException {
        // Malformed JSON, or a value that doesn't fit the target type, throws
        // JsonProcessingException.
        return MAPPER.readValue(json, type);
    }
}

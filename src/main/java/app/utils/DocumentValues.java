/*
 * Static helpers on BSON documents: a typed path lookup that falls back to a default instead of
 * throwing, a conversion to BsonDocument through the driver's default codec registry, and a
 * field-name check that reports the first rule a name breaks, in the order the checks are written.
 */
package app.utils;

import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;

import com.mongodb.MongoClientSettings;

/**
 * Reading values out of documents by path, converting them to BSON and checking field names.
 */
public final class DocumentValues {

    private static final CodecRegistry CODECS = MongoClientSettings.getDefaultCodecRegistry();

    private DocumentValues() {
    }

    /**
     * The value at the path of embedded documents (e.g. ["executionStats", "nReturned"]), or the
     * default when a step is missing or the value is not of the asked type.
     */
    public static <T> T get(Document document, List<String> path, Class<T> type, T defaultValue) {
        Object current = document;
        for (String key : path) {
            // A step that meets a missing key or a non-document value ends the walk: for {a: 5},
            // the path ["a", "b"] reaches 5 at the second step and returns the default.
            if (!(current instanceof Document)) {
                return defaultValue;
            }
            current = ((Document) current).get(key);
        }
        // No conversion is done, so an Integer 5 asked for as Long.class gives the default; an
        // empty path tests the document itself.
        return type.isInstance(current) ? type.cast(current) : defaultValue;
    }

    /** The document as a BSON value, e.g. for a hint or a sort given to the driver. */
    public static BsonValue toBsonValue(Document document) {
        return document == null ? null : document.toBsonDocument(BsonDocument.class, CODECS);
    }

    /**
     * Checks a field name the way the server does: not empty, no leading '$', no null character; a dot
     * is allowed but reported, since it reads as a path.
     */
    public static ValidationResult validateFieldName(String name) {
        if (name == null || name.isEmpty()) {
            return ValidationResult.EMPTY;
        }
        if (name.startsWith("$")) {
            return ValidationResult.STARTS_WITH_DOLLAR;
        }
        if (name.indexOf('\0') >= 0) {
            return ValidationResult.CONTAINS_NULL;
        }
        if (name.contains(".")) {
            return ValidationResult.CONTAINS_DOT;
        }
        return ValidationResult.IS_VALID;
    }
}

/*
 * Turns the key and option fields of the index editor into BSON documents and returns, as a
 * message the editor shows, the first rule each one breaks. fieldsError checks the name of each
 * key, maps its value to a kind through IndexType using the server version, then counts the hashed
 * keys. optionsError refuses unknown option keys before it checks the types of the known ones and
 * the conflict between sparse and partial. A null version skips every version-dependent check.
 */
package t3.eldanex.gui.index.support;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;
import t3.utils.connman.version.MongoServerVersion;

/**
 * Checks of an index definition's key fields and general options, with the messages the index editor shows.
 */
public final class IndexMessages {

    /** Options the index editor knows; others are refused before the server sees them. */
    private static final Set<String> KNOWN_OPTIONS = Set.of("name", "unique", "sparse", "hidden", "expireAfterSeconds",
            "partialFilterExpression", "collation", "weights", "default_language", "language_override",
            "textIndexVersion", "2dsphereIndexVersion", "bits", "min", "max", "bucketSize", "storageEngine",
            "wildcardProjection", "background", "clustered");

    /** Compound indexes with a hashed field came with MongoDB 4.4. */
    private static final MongoServerVersion COMPOUND_HASHED = MongoServerVersion.of(4, 4);

    private IndexMessages() {
    }

    /**
     * Public so that other code can show the same TTL message that optionsError returns.
     */
    public static String getInvalidExpireAfterMessage() {
        return "The TTL \"Expire after\" value must be a whole number of seconds, 0 or more.";
    }

    /** The first problem of the key fields, if any. */
    public static Optional<String> fieldsError(DocumentField fields, MongoServerVersion version) {
        Document keys = CommandBuilder.toDocument(fields);
        // A missing document and an empty one get the same message.
        if (keys == null || keys.isEmpty()) {
            return Optional.of("An index needs at least one field.");
        }
        int hashed = 0;
        for (Map.Entry<String, Object> key : keys.entrySet()) {
            String name = key.getKey();
            if (name.isBlank()) {
                return Optional.of("A field name cannot be empty.");
            }
            // Only the wildcard key "$**" may begin with '$'; e.g. "$a" is refused.
            if (name.startsWith("$") && !name.equals("$**")) {
                return Optional.of("The field name \"" + name + "\" cannot start with '$'.");
            }
            // A null kind covers both unknown values and kinds this version no longer builds, such
            // as "geoHaystack" on 4.9 or later.
            IndexType type = IndexType.fromValue(key.getValue(), version);
            if (type == null) {
                return Optional.of("The field \"" + name + "\" has the index type " + key.getValue()
                        + ", which the server does not support. Use 1, -1, \"text\", \"2d\", \"2dsphere\" or \"hashed\".");
            }
            if (type == IndexType.HASHED) {
                hashed++;
            }
        }
        // Counted over all keys, so two hashed keys fail whatever the version.
        if (hashed > 1) {
            return Optional.of("An index can have only one hashed field.");
        }
        // e.g. {a: "hashed", b: 1} passes on 4.4 or with a null version but fails on 4.2, while a
        // single hashed key on its own passes on any version.
        if (hashed == 1 && keys.size() > 1 && version != null && !version.isAtLeast(COMPOUND_HASHED)) {
            return Optional.of("Compound indexes with a hashed field need MongoDB 4.4 or newer.");
        }
        return Optional.empty();
    }

    /** The first problem of the general options (name, flags, TTL, partial filter), if any. */
    public static Optional<String> optionsError(DocumentField optionsField) {
        Document options = CommandBuilder.toDocument(optionsField);
        if (options == null) {
            return Optional.empty();
        }
        // Unknown keys are reported before any type check, and only the first one found is
        // reported.
        for (String key : options.keySet()) {
            if (!KNOWN_OPTIONS.contains(key)) {
                return Optional.of("\"" + key + "\" is not an index option.");
            }
        }
        if (options.containsKey("name") && !(options.get("name") instanceof String name && !name.isBlank())) {
            return Optional.of("The index name must be a non-empty string.");
        }
        for (String flag : List.of("unique", "sparse", "hidden", "background")) {
            if (options.containsKey(flag) && !(options.get(flag) instanceof Boolean)) {
                return Optional.of("The option \"" + flag + "\" must be true or false.");
            }
        }
        // The value must be a non-negative whole number: 3600 and 3600.0 pass, 1.5 fails because
        // it differs from its rint, and -1 fails the sign test.
        if (options.containsKey("expireAfterSeconds")
                && !(options.get("expireAfterSeconds") instanceof Number seconds && seconds.doubleValue() >= 0
                        && seconds.doubleValue() == Math.rint(seconds.doubleValue()))) {
            return Optional.of(getInvalidExpireAfterMessage());
        }
        if (options.containsKey("partialFilterExpression") && !(options.get("partialFilterExpression") instanceof Document)) {
            return Optional.of("The partial filter expression must be a document.");
        }
        // Checked last, after partialFilterExpression is known to be a document; a sparse value of
        // false together with a filter passes.
        if (Boolean.TRUE.equals(options.get("sparse")) && options.containsKey("partialFilterExpression")) {
            return Optional.of("An index cannot be both sparse and partial.");
        }
        return Optional.empty();
    }
}

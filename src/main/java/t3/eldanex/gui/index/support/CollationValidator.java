/*
 * Checks a collation document field by field and collects one message per problem; validate
 * reports only the first of the messages that findErrors collects. The field is first turned into
 * a BSON document. The locale is then checked on its own, and every other key is matched against
 * the strength range, the boolean options and the options with fixed string choices, or else
 * refused as unknown.
 */
package t3.eldanex.gui.index.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;

import app.utils.document.ObjectField;
import t3.utils.command.CommandBuilder;

/**
 * Checks a collation document against the fields and values the server accepts.
 */
public final class CollationValidator {

    /**
     * Options whose value must be a Boolean; any other value type, including the string "true", is
     * refused.
     */
    private static final Set<String> BOOLEANS = Set.of("caseLevel", "numericOrdering", "backwards", "normalization");
    /**
     * Each option here accepts only the strings in its set, and the set's own string form lists
     * them in the message.
     */
    private static final Map<String, Set<String>> CHOICES = Map.of(
            "caseFirst", Set.of("upper", "lower", "off"),
            "alternate", Set.of("non-ignorable", "shifted"),
            "maxVariable", Set.of("punct", "space"));

    private CollationValidator() {
    }

    /** The first problem of the collation, if any. */
    public static Optional<String> validate(ObjectField collation) {
        return findErrors(collation).stream().findFirst();
    }

    /** Every problem of the collation, in field order. */
    public static List<String> findErrors(ObjectField collationField) {
        List<String> errors = new ArrayList<>();
        Document collation = CommandBuilder.toDocument(collationField);
        // A null document means there is nothing to check, so the result is an empty list rather
        // than an error.
        if (collation == null) {
            return errors;
        }
        // The locale is checked apart from the loop, so a missing locale is reported even though
        // the loop never sees that key; an empty or whitespace-only string counts as missing.
        if (!(collation.get("locale") instanceof String locale) || locale.isBlank()) {
            errors.add("A collation needs a locale, e.g. \"en\" or \"simple\".");
        }
        for (Map.Entry<String, Object> entry : collation.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.equals("locale")) {
                continue;
            }
            if (key.equals("strength")) {
                // intValue truncates, so 5.5 counts as 5 and passes while 0.9 counts as 0 and
                // fails.
                if (!(value instanceof Number number && number.intValue() >= 1 && number.intValue() <= 5)) {
                    errors.add("The collation strength must be a number from 1 to 5.");
                }
            } else if (BOOLEANS.contains(key)) {
                if (!(value instanceof Boolean)) {
                    errors.add("The collation option \"" + key + "\" must be true or false.");
                }
            } else if (CHOICES.containsKey(key)) {
                if (!CHOICES.get(key).contains(value)) {
                    errors.add("The collation option \"" + key + "\" must be one of " + CHOICES.get(key) + ".");
                }
            } else {
                // Any key not matched above, such as a misspelled option, yields its own message,
                // so one bad document can list several problems.
                errors.add("\"" + key + "\" is not a collation option.");
            }
        }
        return errors;
    }
}

/*
 * Checks the geo index options in a fixed order and returns only the first message found, or empty
 * when the options are absent or pass. The type checks for min, max and bucketSize come first, so
 * the later range checks only ever see numbers.
 */
package t3.eldanex.gui.index.support;

import java.util.Optional;

import org.bson.Document;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;

/**
 * Checks the geo index options: 2d bounds and bit precision, 2dsphere version and haystack bucket size.
 */
public final class GeoOptionsValidator {

    private GeoOptionsValidator() {
    }

    public static Optional<String> validate(DocumentField optionsField) {
        Document options = CommandBuilder.toDocument(optionsField);
        if (options == null) {
            return Optional.empty();
        }
        for (String bound : new String[] {"min", "max", "bucketSize"}) {
            if (options.containsKey(bound) && !(options.get(bound) instanceof Number)) {
                return Optional.of("The option \"" + bound + "\" must be a number.");
            }
        }
        // Both bounds must be numbers for the order check, and equal bounds fail too, e.g. min 0
        // and max 0.
        if (options.get("min") instanceof Number min && options.get("max") instanceof Number max
                && min.doubleValue() >= max.doubleValue()) {
            return Optional.of("The lower bound must be below the upper bound.");
        }
        Object bits = options.get("bits");
        // The value must be whole and in range: 26 passes, 26.5 fails because its double value
        // differs from its int value, and 0 or 33 fail the range.
        if (bits != null && !(bits instanceof Number number && number.intValue() >= 1 && number.intValue() <= 32
                && number.doubleValue() == number.intValue())) {
            return Optional.of("The bit precision must be a whole number from 1 to 32.");
        }
        Object version = options.get("2dsphereIndexVersion");
        if (version != null && !(version instanceof Number number && number.intValue() >= 1 && number.intValue() <= 3)) {
            return Optional.of("The 2dsphere index version must be 1, 2 or 3.");
        }
        // Zero is refused as well as negative sizes.
        if (options.get("bucketSize") instanceof Number size && size.doubleValue() <= 0) {
            return Optional.of("The bucket size must be above 0.");
        }
        return Optional.empty();
    }
}

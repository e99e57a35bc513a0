/*
 * A checked exception for a collation strength option value outside the allowed range; the
 * constant holds the usual message.
 */
package app.utils;

public class CollationStrengthException extends Exception {
    public static final String INVALID_STRENGTH_MESSAGE = "Collation's \"strength\" option value must be an integer value between 1 and 5";

    public CollationStrengthException(String message) {
        super(message);
    }
}

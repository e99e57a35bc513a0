/*
 * Accepts text that, once surrounding whitespace is stripped, consists only of digits and fits in
 * a long.
 */
package t3.utils.input;

/**
 * Checks typed text that must be a whole number of zero or more (a count or a duration).
 */
public class ContextItem {

    /**
     * True when the text, without surrounding blanks, is a non-negative whole number that fits in
     * a long.
     */
    public boolean isValid(String text) {
        if (text == null) {
            return false;
        }
        final String value = text.strip();
        // Checking for digits first rejects signs and inner blanks such as "+5", "-1" and "1 2",
        // so only a value too large for a long, such as "9223372036854775808", reaches the catch.
        if (value.isEmpty() || !value.chars().allMatch(Character::isDigit)) {
            return false;
        }
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

/*
 * Holds three Guava escapers. Each prefixes its separator, and the backslash itself, with a
 * backslash, so escaped text can be split and unescaped without ambiguity. Example: "a,b\c"
 * through ESCAPER becomes "a\,b\\c", and "x/y" through DEFAULT becomes "x\/y".
 */
package t3.utils.text;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;

/**
 * Backslash escapers for names and values put into text where a character has a meaning of its own.
 */
public final class EscapeUtil {

    /** For values joined into a comma-separated list: escapes ',' and '\'. */
    public static final Escaper ESCAPER = Escapers.builder().addEscape('\\', "\\\\").addEscape(',', "\\,").build();

    /** For names shown in a '/'-separated folder path: escapes '/' and '\'. */
    public static final Escaper DEFAULT = Escapers.builder().addEscape('\\', "\\\\").addEscape('/', "\\/").build();

    /** For field names written inside double-quoted JSON strings: escapes '"' and '\'. */
    public static final Escaper FIELD_NAME_ESCAPER = Escapers.builder().addEscape('\\', "\\\\").addEscape('"', "\\\"").build();

    private EscapeUtil() {
    }
}

/*
 * Decides whether a collection or field name can appear bare in SQL text or needs bracket or quote
 * delimiters.
 */
package t3.utils.sql.parse;

import java.util.regex.Pattern;

/**
 * Rules for collection and field names in SQL text: simple names are written as they are, others
 * must be wrapped in brackets or quotes.
 */
public final class SqlNames {

    private static final Pattern SIMPLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private SqlNames() {
    }

    /** True when the name can be written without brackets (letters, digits, underscores, no keyword). */
    public static boolean isSimpleName(String name) {
        // Null is never simple, and a keyword such as order fails in any letter case even though
        // it fits the pattern.
        return name != null && SIMPLE.matcher(name).matches() && !SqlTokenizer.isKeyword(name);
    }
}

/*
 * Builds styled strings by splicing a styled replacement into plain text.
 */
package t3.utils.styling;

import org.eclipse.jface.viewers.StyledString;

/**
 * Helpers for styled labels.
 */
public final class StyledStrings {

    private StyledStrings() {
    }

    /**
     * The text with its first placeholder replaced by the styled replacement, e.g.
     * {@code use <database-name>} with a styled database label. Text without the placeholder is
     * returned plain.
     */
    public static StyledString replacePlaceholder(String text, String placeholder, StyledString replacement) {
        StyledString result = new StyledString();
        // Only the first occurrence is replaced; "use <db>" with placeholder "<db>" gives "use ",
        // then the replacement, then "". An empty placeholder matches at index 0, putting the
        // replacement in front.
        int i = text.indexOf(placeholder);
        if (i < 0) {
            result.append(text);
            return result;
        }
        result.append(text.substring(0, i));
        // A null replacement simply removes the placeholder.
        if (replacement != null) {
            result.append(replacement);
        }
        result.append(text.substring(i + placeholder.length()));
        return result;
    }
}

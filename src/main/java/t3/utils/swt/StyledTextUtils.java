/*
 * Turns an SWT StyleRange into a JFace Styler applied to a clipped part of a StyledString, and
 * builds strings coloured through a JFace colour-registry name.
 */
package t3.utils.swt;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

/** Styling helpers for JFace styled strings. */
public final class StyledTextUtils {
    private StyledTextUtils() {
    }

    /** Applies the range's font style and colours to that part of the string. */
    public static void applyRange(StyledString string, StyleRange range) {
        int start = Math.max(0, range.start);
        // Example: for a 10-character string and a range starting at 8 with length 5, length
        // becomes min(5, 2) = 2; a start at or past the end gives zero or less and nothing is
        // styled.
        int length = Math.min(range.length, string.length() - start);
        if (length <= 0) {
            return;
        }
        // The range is cloned so that later changes the caller makes to its fields do not change
        // what the Styler applies when it runs later.
        StyleRange copy = (StyleRange) range.clone();
        string.setStyle(start, length, new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                // Font style is OR-ed in only when the target is itself a StyleRange, because a
                // plain TextStyle has no fontStyle field; colours and font replace the target's
                // only when the copy sets them.
                if (textStyle instanceof StyleRange target) {
                    target.fontStyle |= copy.fontStyle;
                }
                if (copy.foreground != null) {
                    textStyle.foreground = copy.foreground;
                }
                if (copy.background != null) {
                    textStyle.background = copy.background;
                }
                if (copy.font != null) {
                    textStyle.font = copy.font;
                }
            }
        });
    }

    /**
     * The text in the foreground colour registered under the name in JFace's colour registry (plain when the name
     * is null).
     */
    public static StyledString colored(String text, String colorName) {
        String value = text == null ? "" : text;
        return colorName == null ? new StyledString(value)
                : new StyledString(value, StyledString.createColorRegistryStyler(colorName, null));
    }
}

/*
 * Holds a shared bold Styler and styles every occurrence of a highlight's text inside a JFace
 * StyledString in place, returning the same instance so calls can be chained.
 */
package t3.utils.swt;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Styles for {@link StyledString}s and highlighting of a part of one.
 */
public final class StyledStrings {

    /** Bold text in the dialog font. */
    public static final Styler BOLD = new Styler() {
        @Override
        public void applyStyles(TextStyle textStyle) {
            // The bold font comes from the shared JFace font registry, which owns it, so this
            // Styler never disposes it.
            textStyle.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT);
        }
    };

    /** A text to highlight and the style it gets. */
    public record Highlight(String text, Styler styler) {
    }

    private StyledStrings() {
    }

    /** Styles every occurrence of the highlight's text in the string; returns the string. */
    public static StyledString apply(StyledString string, Highlight highlight) {
        // The empty-text check is needed because the next search starts at index plus the text's
        // length, which would not advance for an empty text.
        if (string == null || highlight == null || highlight.text() == null || highlight.text().isEmpty()) {
            return string;
        }
        String text = string.getString();
        int index = text.indexOf(highlight.text());
        while (index >= 0) {
            string.setStyle(index, highlight.text().length(), highlight.styler());
            // The search resumes just past each match, so matches never overlap: highlighting "aa"
            // in "aaaa" styles offsets 0 and 2, not 1 and 3.
            index = text.indexOf(highlight.text(), index + highlight.text().length());
        }
        return string;
    }
}

/*
 * A StyledText made non-editable, without a caret and on its parent's background; setStyledText
 * copies a JFace StyledString's text and style ranges into it.
 */
package t3.utils.swt;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only text for messages and titles that can show styled runs (bold names, coloured parts)
 * and can be selected and copied, but not edited; it takes its parent's background.
 */
public class StyledMessageText extends StyledText {

    public StyledMessageText(Composite parent, int style) {
        super(parent, style | SWT.READ_ONLY | SWT.MULTI);
        setEditable(false);
        // Removing the caret hides the text cursor; selecting and copying still work.
        setCaret(null);
        setBackground(parent.getBackground());
    }

    /** Shows the styled string with its style ranges. */
    public void setStyledText(StyledString text) {
        if (text == null) {
            // Null clears the text, which also drops any earlier styles.
            setText("");
            return;
        }
        setText(text.getString());
        // Set after setText, because replacing the text resets the style ranges.
        setStyleRanges(text.getStyleRanges());
    }
}

/*
 * Pairs text with style ranges and writes both into an SWT StyledText. applyTo sets the text
 * first, which clears any earlier styles, then adds each range that fits.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import java.util.List;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;

/** Text and the style ranges that go with it, ready for a {@link StyledText} widget. */
public final class StyledText2 {
    private final String text;
    private final List<StyleRange> ranges;

    public StyledText2(String text, List<StyleRange> ranges) {
        this.text = text;
        this.ranges = ranges;
    }

    public String getText() {
        return text;
    }

    public List<StyleRange> getRanges() {
        return ranges;
    }

    /** Shows the text with its styles in the widget. */
    public void applyTo(StyledText widget) {
        widget.setText(text);
        for (StyleRange range : ranges) {
            // A range that runs past the end of the text is skipped, since setStyleRange rejects
            // it. For example, start 8 with length 5 on a 10-character text is skipped.
            if (range.start + range.length <= text.length()) {
                widget.setStyleRange(range);
            }
        }
    }
}

/*
 * Holds a heading's text, style and indent, and creates the SWT label for it on demand, so one
 * factory can add the same heading to any parent.
 */
package task.model;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The heading shown above a task tree: its text, SWT style bits and left indent in pixels.
 */
public final class LabelFactory {

    private final String text;
    private final int style;
    private final int indent;

    private LabelFactory(String text, int style, int indent) {
        this.text = text;
        this.style = style;
        this.indent = indent;
    }

    /**
     * @param text   the heading; null or empty for none
     * @param style  SWT style bits of the label (0 for plain)
     * @param indent left indent in pixels
     */
    public static LabelFactory create(String text, int style, int indent) {
        return new LabelFactory(text, style, indent);
    }

    public String getText() {
        return text;
    }

    /** Adds the heading to the parent's grid; null when there is no text to show. */
    Label createLabel(Composite parent) {
        // Callers must handle null here: nothing is added to the parent.
        if (text == null || text.isEmpty()) {
            return null;
        }
        Label label = new Label(parent, style == 0 ? SWT.NONE : style);
        label.setText(text);
        // The label fills its cell horizontally and takes any extra width, centred vertically,
        // with the indent added on the left.
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalIndent = indent;
        label.setLayoutData(data);
        return label;
    }
}

/*
 * Builds a two-column banner composite: an icon and a wrapping label, coloured from its
 * MessageSeverity, with a one-pixel border drawn in a paint listener. The banner spans every
 * column of its parent's GridLayout. setText replaces the text later and lays the banner out again
 * so the label re-wraps. getPair and its two synonyms pair the current text with the banner for
 * page search.
 */
package t3.utils.gui.dialogs.prefs;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconRegistry;

/**
 * A coloured banner with an icon and a wrapped message (information, warning or error), e.g. on a
 * preference page. As a searchable entry it stands for its message.
 */
public class InfoLabelSection extends Composite {

    private final MessageSeverity severity;
    private final Label iconLabel;
    private final Label textLabel;

    public InfoLabelSection(Composite parent, String text, MessageSeverity severity) {
        super(parent, SWT.NONE);
        this.severity = severity;
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 8;
        layout.marginHeight = 6;
        setLayout(layout);
        // Spans all columns of a grid parent so the banner takes a full row; a parent with any
        // other layout gets one column.
        int columns = parent.getLayout() instanceof GridLayout g ? g.numColumns : 1;
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false, columns, 1);
        // A fixed preferred width of 420 pixels, which the wrapping label's line breaks follow.
        data.widthHint = 420;
        setLayoutData(data);
        setBackground(severity.getBackgroundColor());
        // Forces the child labels to draw on the banner's background colour.
        setBackgroundMode(SWT.INHERIT_FORCE);

        iconLabel = new Label(this, SWT.NONE);
        iconLabel.setImage(IconRegistry.getImage(severity.getIcon()));
        iconLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        textLabel = new Label(this, SWT.WRAP);
        textLabel.setForeground(severity.getTextColor());
        textLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        setText(text);

        addPaintListener(e -> {
            GC gc = e.gc;
            Rectangle area = getClientArea();
            gc.setForeground(severity.getForegroundColor());
            // Minus one keeps the right and bottom edges inside the client area, since
            // drawRectangle covers width + 1 pixels.
            gc.drawRectangle(area.x, area.y, area.width - 1, area.height - 1);
        });
    }

    public void setText(String text) {
        textLabel.setText(text == null ? "" : text);
        // Lays the banner out again so the label re-wraps the new text.
        layout(true);
    }

    public String getText() {
        return textLabel.getText();
    }

    public MessageSeverity getSeverity() {
        return severity;
    }

    /** The message and this banner, as a searchable entry of a preference page. */
    public Pair<String, Object> getPair() {
        // The text is read now, so a later setText does not change an entry that was already
        // built.
        return new Pair<>(getText(), this);
    }

    /** Same as {@link #getPair()}. */
    public Pair<String, Object> toSearchEntry() {
        return getPair();
    }

    /** Same as {@link #getPair()}. */
    public Pair<String, Object> build() {
        return getPair();
    }
}

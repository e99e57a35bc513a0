/*
 * A two-column row holding an error icon and a wrapping dark red label, visible only while it has
 * a message. setMessage and clear both go through show. show toggles visibility, sets
 * GridData.exclude so the hidden row takes no space, and lays out the parent again.
 */
package app.utils.export;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A line for an error message under a form: an error icon and the text; it takes no room while empty.
 */
public class MessageArea extends Composite {

    private final Label icon;
    private final Label text;

    public MessageArea(Composite parent, int style) {
        super(parent, style);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        icon = new Label(this, SWT.NONE);
        icon.setImage(Display.getDefault().getSystemImage(SWT.ICON_ERROR));
        text = new Label(this, SWT.WRAP);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        text.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED));
        // Starts hidden and excluded, so a new area takes no room until a message is set.
        clear();
    }

    public void setMessage(String message) {
        text.setText(message == null ? "" : message);
        // A null or empty message hides the area; the label still receives the empty string.
        show(message != null && !message.isEmpty());
    }

    public void clear() {
        text.setText("");
        show(false);
    }

    private void show(boolean visible) {
        setVisible(visible);
        // exclude exists only on GridData; if the layout data is replaced with another kind, only
        // the visibility changes.
        if (getLayoutData() instanceof GridData data) {
            data.exclude = !visible;
        }
        if (getParent() != null) {
            // layout(true, true) recomputes sizes through the parent's whole tree, so the space
            // freed or claimed takes effect at once.
            getParent().layout(true, true);
        }
    }
}

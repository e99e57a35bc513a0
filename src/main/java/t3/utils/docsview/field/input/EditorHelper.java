/*
 * Binds one field type and a JsonFormatter to a Text control. attachControl installs a Modify
 * listener that parses each change, colours invalid text red and shows the error as a tool tip.
 * Wrapping programmatic text changes in setUpdating(true) keeps both that check and runDeferred's
 * callbacks quiet. runDeferred repeats after edits only if attachControl was called first; before
 * that it runs once.
 */
package t3.utils.docsview.field.input;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import app.utils.JsonFormatter;
import app.utils.document.FieldType;
import t3.utils.docsview.field.EditorValue;

/**
 * Formats values of one field type into a text field and reads typed text back, marking text
 * that is no valid value while it is typed.
 */
public class EditorHelper {

    private final FieldType type;
    private final JsonFormatter formatter;
    private Text text;
    private Listener checker;
    /**
     * True while code, not the user, changes the text.
     */
    private boolean updating;

    public EditorHelper(FieldType type, JsonFormatter formatter) {
        this.type = type;
        this.formatter = formatter;
    }

    /** Starts checking the text typed into the control. */
    public void attachControl(Text control) {
        this.text = control;
        checker = event -> {
            // Skips programmatic changes and events that arrive after the control was disposed.
            if (updating || text.isDisposed()) {
                return;
            }
            EditorValue value = parse(text.getText());
            // A null foreground returns the control to its default colour, and a null tool tip
            // removes the message once the text parses.
            text.setForeground(value.getErrorMessage() == null ? null
                    : new Color(text.getDisplay(), 200, 0, 0));
            text.setToolTipText(value.getErrorMessage());
        };
        control.addListener(SWT.Modify, checker);
    }

    /** Stops checking the text. */
    public void deactivate() {
        // Does nothing to the control if attachControl was never called or the control is already
        // disposed; the checker reference is cleared either way.
        if (text != null && !text.isDisposed() && checker != null) {
            text.removeListener(SWT.Modify, checker);
        }
        checker = null;
    }

    /** Reads the text as a value of the type. */
    public EditorValue parse(String value) {
        try {
            // Invalid text comes back as a null value with the formatter's message, rather than as
            // an exception.
            return new EditorValue(formatter.parseValue(value, type), null);
        } catch (IllegalArgumentException e) {
            return new EditorValue(null, e.getMessage());
        }
    }

    /** The text of a value. */
    public String format(Object value) {
        return formatter.editText(value);
    }

    /** Marks programmatic text changes, which are not checked. */
    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Runs the action on the UI thread after the current event, and again after each change typed
     * into the text (e.g. to read and keep the new value); programmatic updates don't count.
     */
    public void runDeferred(Runnable runnable) {
        // Without an attached live control there is no widget display to use, so the default
        // display runs the action.
        Display display = text != null && !text.isDisposed() ? text.getDisplay() : Display.getDefault();
        final Text current = text;
        // The check at run time skips the action if the control was disposed before the queued
        // call ran.
        display.asyncExec(() -> {
            if (current == null || !current.isDisposed()) {
                runnable.run();
            }
        });
        if (text != null && !text.isDisposed()) {
            final Text control = text;
            // Each call adds its own Modify listener, so the action runs again, queued, after
            // every user change for as long as the control lives.
            control.addListener(SWT.Modify, event -> {
                if (!updating) {
                    display.asyncExec(() -> {
                        if (!control.isDisposed()) {
                            runnable.run();
                        }
                    });
                }
            });
        }
    }
}

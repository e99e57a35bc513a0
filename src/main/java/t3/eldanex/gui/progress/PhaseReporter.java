/*
 * A two-cell line, an icon and a text, that a copy reports its phase to through the Reporter
 * callback or report, or that shows a plain message through setMessage. Both paths change the
 * widgets only inside SwtUtils.runOnUi and then go through show, which sets the text and hides the
 * line when the message is null. Hiding also excludes the line from its parent's grid layout, so a
 * hidden line takes no space.
 */
package t3.eldanex.gui.progress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.SwtUtils;

/**
 * A status line in a tab that shows the phase of a copy into its collection (in progress, failed,
 * succeeded) with the matching icon. Reports may come from any thread.
 */
public class PhaseReporter extends Composite {

    /** Receives phase reports. */
    @FunctionalInterface
    public interface Reporter {
        /**
         * Lets a copy report without depending on the widget; getReporter gives a method reference
         * to report.
         */
        void report(String message, CopyPhase phase);
    }

    private final Label icon;
    private final Label text;

    public PhaseReporter(Composite parent, int style) {
        super(parent, style);
        // Two unequal columns with no margins: the icon keeps its natural size, and the text takes
        // the rest of the width.
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        icon = new Label(this, SWT.NONE);
        icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        text = new Label(this, SWT.NONE);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Starts hidden, since a null message hides and excludes the line.
        setMessage(null);
    }

    public Reporter getReporter() {
        return this::report;
    }

    /** Shows the message with the icon of the phase. */
    public void report(String message, CopyPhase phase) {
        // Both the image and the text are set in one UI task, so the icon never shows next to the
        // text of another report.
        SwtUtils.runOnUi(this, () -> {
            icon.setImage(getDisplay().getSystemImage(iconOf(phase)));
            show(message);
        });
    }

    /** Shows a plain message; null clears and hides the line. */
    public void setMessage(String message) {
        SwtUtils.runOnUi(this, () -> {
            // A plain message has no icon; the image left by an earlier report is cleared.
            icon.setImage(null);
            show(message);
        });
    }

    /**
     * Null becomes the empty text, and the visibility follows whether there is a message.
     */
    private void show(String message) {
        text.setText(message == null ? "" : message);
        boolean visible = message != null;
        setVisible(visible);
        // Excluding works only when the parent gave this line GridData; with any other layout data
        // the line is only hidden and still takes its space.
        if (getLayoutData() instanceof GridData data) {
            data.exclude = !visible;
        }
        // Lays out the parent and all its descendants, so the neighbours move into or out of the
        // freed space.
        getParent().layout(true, true);
    }

    private static int iconOf(CopyPhase phase) {
        // The switch covers every phase, so adding a phase without an icon stops this method from
        // compiling.
        return switch (phase) {
            case FAILED -> SWT.ICON_ERROR;
            case SUCCESS, INFO -> SWT.ICON_INFORMATION;
            case IN_PROGRESS -> SWT.ICON_WORKING;
        };
    }
}

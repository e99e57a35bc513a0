/*
 * A single shared presenter builds a borderless tool shell for each notice. The shell shows an
 * icon and wrapped text, is placed in the parent's bottom-right corner, and takes no focus. It is
 * disposed either by a mouse click on it or by a display timer, whichever comes first.
 */
package t3.utils.gui.dialogs.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.SwtUtils;

/**
 * Short notices that do not block the user: a small window in the bottom right corner of the
 * parent shell that closes by itself after a few seconds, or when clicked.
 */
public final class Messages {

    /** The presenter used by the program. */
    public static final Messages presenter = new Messages();

    /**
     * 6000 ms, so a notice stays up for six seconds at most.
     */
    private static final int DISPLAY_MILLIS = 6000;
    /**
     * Gap in pixels between the notice and the parent's right and bottom edges.
     */
    private static final int MARGIN = 12;

    private Messages() {
    }

    /** Shows the notice over the parent shell; does nothing when the shell is gone. */
    public void show(Shell parent, MessageType type, String message) {
        // A null or disposed parent, or a null message, shows nothing.
        if (SwtUtils.isNullOrDisposed(parent) || message == null) {
            return;
        }
        // ON_TOP with NO_FOCUS keeps the notice above the parent without taking the keyboard from
        // it.
        Shell popup = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS | SWT.BORDER);
        popup.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 10;
        layout.marginHeight = 8;
        layout.horizontalSpacing = 8;
        popup.setLayout(layout);

        Label icon = new Label(popup, SWT.NONE);
        // A null type falls back to the information icon.
        icon.setImage(parent.getDisplay().getSystemImage(type == null ? SWT.ICON_INFORMATION : type.getSystemIcon()));
        icon.setBackground(popup.getBackground());
        icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        Label text = new Label(popup, SWT.WRAP);
        text.setText(message);
        text.setBackground(popup.getBackground());
        text.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The scaled width hint makes long messages wrap instead of widening the notice.
        textData.widthHint = SwtUtils.scaleX(320);
        text.setLayoutData(textData);

        Point size = popup.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Rectangle area = parent.getBounds();
        // Parent bounds are in display coordinates. For example, a parent at x = 100 with width
        // 800 and a notice 350 wide gives x = 100 + 800 - 350 - 12 = 538.
        popup.setBounds(area.x + area.width - size.x - MARGIN, area.y + area.height - size.y - MARGIN, size.x, size.y);

        // Clicks on the labels go to the labels, not to the shell, so all three need the listener.
        popup.addListener(SWT.MouseUp, e -> popup.dispose());
        text.addListener(SWT.MouseUp, e -> popup.dispose());
        icon.addListener(SWT.MouseUp, e -> popup.dispose());
        popup.getDisplay().timerExec(DISPLAY_MILLIS, () -> {
            // A click may already have disposed the notice before the timer fires.
            if (!popup.isDisposed()) {
                popup.dispose();
            }
        });
        popup.setVisible(true);
    }
}

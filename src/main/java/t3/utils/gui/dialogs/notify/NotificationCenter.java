/*
 * Turns Notification objects into small popup shells stacked upward from the bottom right of the
 * active window. show may be called from any thread and hands the work to the UI thread. There,
 * open builds the popup, places it above the newest popup still open, remembers it in last, and
 * starts the close timer for non-sticky ones. last is only touched on the UI thread, by open and
 * by each popup's dispose listener.
 */
package t3.utils.gui.dialogs.notify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import org.eclipse.jface.resource.JFaceResources;

/**
 * Shows notifications as small windows in the bottom right corner of the active window, one
 * above the other. Non-sticky ones close after {@value #AUTO_CLOSE_MS} ms.
 */
public final class NotificationCenter {

    public static final NotificationCenter INSTANCE = new NotificationCenter();
    /**
     * A second name for the same object; both fields refer to one shared center.
     */
    public static final NotificationCenter instance = INSTANCE;

    static final int AUTO_CLOSE_MS = 10_000;
    static final int WIDTH = 360;
    static final int MARGIN = 12;

    /**
     * The newest popup, used as the anchor for stacking; its own dispose listener clears it when
     * it closes.
     */
    private Shell last;

    private NotificationCenter() {
    }

    /**
     * Shows the notification; may be called from any thread.
     */
    public void show(Notification notification) {
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            return;
        }
        // Returns before the popup exists; nothing is shown once the display has been disposed.
        display.asyncExec(() -> open(display, notification));
    }

    /**
     * Same as {@link #show(Notification)}.
     */
    public void post(Notification notification) {
        show(notification);
    }

    private void open(Display display, Notification notification) {
        // Without an active window, for example when the program lacks focus, the first open shell
        // is used. With no shell at all, the notification is only logged.
        Shell parent = display.getActiveShell();
        if (parent == null && display.getShells().length > 0) {
            parent = display.getShells()[0];
        }
        if (parent == null || parent.isDisposed()) {
            Logger.info("Notification without window: {} - {}", notification.getTitle(), notification.getMessage());
            return;
        }
        Shell popup = new Shell(parent, SWT.TOOL | SWT.ON_TOP | SWT.BORDER);
        // Three columns: the icon spans two rows in the first column, title and close button share
        // the first row, and the text fills the other two columns of the second row.
        popup.setLayout(new GridLayout(3, false));

        Label icon = new Label(popup, SWT.NONE);
        icon.setImage(display.getSystemImage(notification.getType().getSystemImage()));
        icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 2));

        Label title = new Label(popup, SWT.WRAP);
        title.setText(notification.getTitle());
        title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button close = new Button(popup, SWT.PUSH | SWT.FLAT);
        close.setText("\u2715");
        close.setToolTipText("Close");
        close.addListener(SWT.Selection, e -> popup.close());

        Label text = new Label(popup, SWT.WRAP);
        text.setText(notification.getMessage());
        GridData textData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        // Wraps the text at 300 pixels, narrower than the popup's 360.
        textData.widthHint = WIDTH - 60;
        text.setLayoutData(textData);

        if (notification.getActionLabel() != null && notification.getAction() != null) {
            // Empty filler for the first column, since the icon's span covers only the first two
            // rows.
            new Label(popup, SWT.NONE);
            Link action = new Link(popup, SWT.NONE);
            action.setText("<a>" + notification.getActionLabel() + "</a>");
            action.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
            action.addListener(SWT.Selection, e -> {
                // The popup closes before the action runs, so an action that throws still leaves
                // it closed.
                popup.close();
                notification.getAction().run();
            });
        }

        // The height follows from the text wrapped at the fixed width.
        Point size = popup.computeSize(WIDTH, SWT.DEFAULT);
        Rectangle area = parent.getBounds();
        int bottom = area.y + area.height - MARGIN;
        if (last != null && !last.isDisposed()) {
            // Stacks above the newest popup. With the parent at y=100 and height 800, the first
            // popup's bottom is 888; a 90-pixel popup then sits at y=798, and the next one's
            // bottom is 786. If the newest popup has closed, stacking starts again at the corner.
            bottom = last.getBounds().y - MARGIN;
        }
        popup.setBounds(area.x + area.width - size.x - MARGIN, bottom - size.y, size.x, size.y);
        popup.addDisposeListener(e -> {
            // Clears the anchor only if no newer popup has replaced it.
            if (last == popup) {
                last = null;
            }
        });
        last = popup;
        popup.setVisible(true);

        if (!notification.isSticky()) {
            display.timerExec(AUTO_CLOSE_MS, () -> {
                // The user may already have closed it.
                if (!popup.isDisposed()) {
                    popup.close();
                }
            });
        }
    }
}

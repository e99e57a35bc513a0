package t3.utils.gui.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Everything an error dialog shows: parent shell, title, message text, the brief it was made from,
 * the throwable and the AI helper context.
 */
record ErrorDialogInfo(Shell shell, String title, String text, String brief, Throwable throwable,
        AiHelperPayload payload) {
}

/*
 * Uses a SearchOptions object as in/out parameters for a yes/no question asked on the active
 * shell; callers read dirty and enabled after show returns.
 */
package t3.utils.dialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.utils.SearchOptions;
import app.utils.TabComponent;

/**
 * Asks before a tab's content is replaced while it holds unsaved edits. The options carry the dialog title in
 * {@code text}; on return {@code dirty} says whether there were edits and {@code enabled} is set when the user
 * cancelled.
 */
public final class SaveChangesDialog {
    private SaveChangesDialog() {
    }

    public static void show(TabComponent tab, SearchOptions options) {
        options.dirty = tab.isUnsaved();
        // enabled is reset first, so a value left from an earlier call can't read as a cancel when
        // the tab is clean.
        options.enabled = false;
        if (!options.dirty) {
            return;
        }
        Shell shell = Display.getDefault().getActiveShell();
        boolean replace = MessageDialog.openQuestion(shell, options.text == null ? "Save Changes" : options.text,
                "The tab has changes that weren't saved. Replace its content anyway?");
        // Answering no sets enabled, which means keep the content.
        options.enabled = !replace;
    }
}

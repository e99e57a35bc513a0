/*
 * On selection, shows an information dialog explaining that changing the Table View default for
 * expanding embedded fields leaves the view configurations already remembered for opened
 * collections untouched, and how to reapply the defaults to one collection. The listener only
 * informs and changes no setting itself.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import app.utils.AppRuntime;
import t3.utils.gui.dialogs.MessageDialogs;

class ExpandEmbeddedFieldsListener extends SelectionAdapter {
    final Composite parent;
    final AppearancePage node;

    ExpandEmbeddedFieldsListener(AppearancePage node, Composite parent) {
        this.node = node;
        this.parent = parent;
    }
    @Override
    public void widgetSelected(SelectionEvent e) {
        // The dialog is parented to the shell of the given composite and its text is built on
        // every selection, so the application display name is read at click time; it offers only
        // an OK button and passes a fixed string key.
        MessageDialogs.showRememberableDialog(
                parent.getShell(),
                "Expand embedded fields",
                "You're changing how the Table View should behave by default.\n\n" +
                        "For collections that you have already opened, " + AppRuntime.getDisplayName() + " remembers individual view configurations, which will not" +
                        " be affected by this change.\n\n" +
                        "If you wish to apply the global defaults to a specific collection, you can do so by opening a Table View for this collection," +
                        " right-clicking on the data and selecting 'Restore Default View'.",
                2,
                "PropertiesDialog_expand_embedded_fields_explain",
                new String[]{IDialogConstants.OK_LABEL},
                0,
                -1
        );
    }
}

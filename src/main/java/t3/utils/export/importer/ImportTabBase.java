/*
 * Gives CSV-style import tabs shared option fields and a preview bar that subclasses create and
 * that can be collapsed or restored. It also declares abstract hooks for paging, preview refresh,
 * dirty marking and resetting options.
 */
package t3.utils.export.importer;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import app.utils.connman.Connection;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.swt.tabs.ConnectionTabPanel;

/**
 * Base of the file import tabs that go through pages of options with an output preview below
 * them (CSV): the CSV options and their widgets, the preview bar that can be shown or hidden, and
 * the page navigation.
 */
abstract class ImportTabBase extends ConnectionTabPanel {

    CsvOptions csvOptions;
    Combo emptyFieldCombo;
    Button optionCheckbox;
    /** The bar showing the output preview; subclasses create it. */
    Control previewBar;

    ImportTabBase(Composite parent, int style, Connection connection) {
        super(parent, style, connection);
    }

    /** Shows the output preview bar. */
    void showPreview() {
        setPreviewVisible(true);
    }

    /** Hides the output preview bar. */
    void hidePreview() {
        setPreviewVisible(false);
    }

    private void setPreviewVisible(boolean visible) {
        // Does nothing until a subclass has created the bar, or once the bar is disposed.
        if (previewBar == null || previewBar.isDisposed()) {
            return;
        }
        if (previewBar.getLayoutData() instanceof GridData data) {
            // GridLayout still places invisible controls, so a heightHint of 0 gives the hidden
            // bar no height; -1, the SWT default, lets the bar take its natural height again.
            data.heightHint = visible ? -1 : 0;
        }
        previewBar.setVisible(visible);
        // Re-lays out this panel and all its descendants so the freed or reclaimed space is shared
        // out at once.
        layout(true, true);
    }

    /** Moves to the next page of options. */
    abstract void goToNextPage();

    /** Reads the preview again with the current options. */
    abstract void updatePreview();

    /** Marks the tab as changed. */
    abstract void markDirty();

    /** Puts the options back to their defaults; with refresh, the widgets show them. */
    abstract void resetOptions(boolean refresh);
}

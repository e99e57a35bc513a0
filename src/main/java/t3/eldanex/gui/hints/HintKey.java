/*
 * Context-menu contributions, one per hint. Each constant carries its menu label, and contribute
 * adds a push item that opens an information dialog with the given text.
 */
package t3.eldanex.gui.hints;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.menus.ContextMenuContribution;

/**
 * Hints shown in context menus about a choice the user made, e.g. a lossy JSON format.
 */
public enum HintKey implements ContextMenuContribution {
    /** The JSON view shows documents as pure JSON, which drops MongoDB types. */
    PURE_JSON_FORMAT_SELECTED("About the Pure JSON Format...");

    private final String label;

    HintKey(String label) {
        this.label = label;
    }

    /** Adds an item that shows the hint text in a dialog. */
    @Override
    public void contribute(Menu menu, String info) {
        // No item is added when the text is null or blank, so a hint without text leaves the menu
        // unchanged.
        if (info == null || info.isBlank()) {
            return;
        }
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(label);
        // The dialog is parented to the menu's shell and shows info as given.
        item.addListener(SWT.Selection, e -> MessageDialog.openInformation(menu.getShell(), "Hint", info));
    }
}

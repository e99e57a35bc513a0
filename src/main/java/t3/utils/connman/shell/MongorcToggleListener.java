/*
 * Enables the mongorc path field and picker toolbar only while the mongorc checkbox is ticked,
 * then refreshes the picker icon so it matches the new state.
 */
package t3.utils.connman.shell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

class MongorcToggleListener extends SelectionAdapter {
    /**
     * Picker button whose image is refreshed after each toggle.
     */
    final ToolItem item;

    MongorcToggleListener(final ShellPreferencesComposite owner, final ToolItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        final boolean selected = this.owner.mongorcCheck.getSelection();
        this.owner.mongorcPathText.setEnabled(selected);
        this.owner.mongorcFileBar.setEnabled(selected);
        this.owner.updateFileButtonImage(this.item);
    }

    final ShellPreferencesComposite owner;
}

/*
 * On a click, reloads the owner's view through owner.view.reloadView, reading the view at click
 * time.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadSelectionListener extends SelectionAdapter {

    final ViewHolder owner;


    ReloadSelectionListener(ViewHolder owner) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.view.reloadView();
    }
}

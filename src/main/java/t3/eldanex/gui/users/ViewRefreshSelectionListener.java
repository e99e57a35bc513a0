/*
 * On a click, asks the view given at construction to refresh itself, without looking at the event.
 */
package t3.eldanex.gui.users;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ViewRefreshSelectionListener extends SelectionAdapter {

    final RefreshableView view;


    ViewRefreshSelectionListener(RefreshableView view) {
        this.view = view;
    }


    @Override
    public void widgetSelected(SelectionEvent e) {
        view.refresh();
    }
}

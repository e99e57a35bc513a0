/*
 * When the toggle widget that fired becomes selected, applies the listener to whichever of the
 * tree and table views the host's settings enable. Deselection does nothing.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.gui.AcceleratorWidget;

class SelectionToggleListener extends SelectionAdapter {

    final ResultViewPanel host;

    final ResultViewListener listener;

    SelectionToggleListener(ResultViewPanel host, ResultViewListener listener) {
        this.host = host;
        this.listener = listener;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The cast requires the listener to be added only to AcceleratorWidget sources; any other
        // source throws ClassCastException.
        AcceleratorWidget widget = (AcceleratorWidget) event.getSource();
        if (widget.getSelection()) {
            // marked as selected, showing
            if (this.host.settings.hasTreeView()) {
                this.host.getViews().getTreeView().apply(this.listener);
            }
            if (this.host.settings.hasTableView()) {
                this.host.getViews().getTableView().apply(this.listener);
            }
        }
    }
}

package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelSelectionAdapter extends SelectionAdapter {

    final PartialFilterSection panel;

    PanelSelectionAdapter(PartialFilterSection panel) {
        this.panel = panel;
    }

    /**
     * Any selection in the panel refreshes its editor.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.editor.refresh();
    }

}

package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class PanelSelectionAdapter extends SelectionAdapter {

    final PartialFilterSection panel;

    PanelSelectionAdapter(PartialFilterSection panel) {
        this.panel = panel;
    }

    /**
     * The word wrap button switches the editor's word wrap on or off.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.editor.getTextWidget().setWordWrap(((Button) e.widget).getSelection());
    }

}

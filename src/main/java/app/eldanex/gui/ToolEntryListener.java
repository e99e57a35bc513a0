package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.pmw.tinylog.Logger;

/** Runs a global toolbar button's action when the button is clicked. */
class ToolEntryListener extends SelectionAdapter {

    private final ToolBarEntry entry;

    ToolEntryListener(ToolBarEntry entry) {
        this.entry = entry;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolBar.hideTooltip();
        if (entry.getAction() == null) {
            return;
        }
        Logger.debug("Global toolbar: {}", entry.getTool().getName());
        entry.getAction().run();
    }
}

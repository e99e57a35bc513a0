package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Clears the raw shell output.
 */
class ClearOutputListener extends SelectionAdapter {

    final IntelliShellPanel panel;

    ClearOutputListener(IntelliShellPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.resetOutputView();
    }
}

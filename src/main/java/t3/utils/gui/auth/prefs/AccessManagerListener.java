package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Choosing Access Manager (or License Manager) enables the endpoint field and the tools
 * integration only while Access Manager is chosen.
 */
class AccessManagerListener extends SelectionAdapter {

    final AuthManagerPage page;

    AccessManagerListener(AuthManagerPage page) {
        this.page = page;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        boolean accessManager = ((Button) e.widget).getSelection();
        page.setEndpointEnabled(accessManager);
        page.setLensToolsEnabled(accessManager);
    }
}

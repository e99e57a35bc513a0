package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Add URL" puts the typed URL into the list of remote tools URLs and clears the field.
 */
class AddUrlListener extends SelectionAdapter {

    final AuthManagerPage page;

    AddUrlListener(AuthManagerPage page) {
        this.page = page;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void widgetSelected(SelectionEvent e) {
        String url = page.urlText.getText().trim();
        if (url.isEmpty()) {
            return;
        }
        page.lensToolUrls.add(url);
        page.urlTable.refresh();
        page.urlText.setText("");
    }
}

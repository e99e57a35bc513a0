/*
 * Opens the target of a clicked Link anchor with the platform's default handler for it.
 */
package t3.common.licensing.importdialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

class UrlLaunchListener extends SelectionAdapter {
    final LicenseImportDialog dialog;

    UrlLaunchListener(LicenseImportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // For a Link selection, SWT puts the clicked anchor's href in event.text.
        Program.launch(event.text);
    }
}

/*
 * Opens the free-trial page in the default browser when its link is selected, with the section,
 * page and source tags added to the URL.
 */
package t3.common.licensing.importdialog.errors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import app.utils.AppConfig;

class FreeTrialLinkListener extends SelectionAdapter {

    final FreeTrialExpiredDialog dialog;

    FreeTrialLinkListener(FreeTrialExpiredDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The same URL is launched whichever anchor was clicked, because event.text is not read.
        Program.launch(AppConfig.freeTrialLinks.withSection("freetrialexpire").withPage("dialog").withSource("inapp").getUrl());
    }
}

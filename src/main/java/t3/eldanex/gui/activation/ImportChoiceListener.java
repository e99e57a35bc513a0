/*
 * Reacts to the radio button on the authentication page: when License Manager is picked, the
 * endpoint controls are disabled, and the wizard buttons are recomputed in every case.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.SwtUtils;

/**
 * Listener for the License Manager radio button on AuthenticationManagerPage: the endpoint
 * controls are only for Access Manager, so they are disabled.
 */
class ImportChoiceListener extends SelectionAdapter {

    final Composite endpointComposite;
    final AuthenticationManagerPage page;

    ImportChoiceListener(AuthenticationManagerPage page, Composite endpointComposite) {
        this.page = page;
        this.endpointComposite = endpointComposite;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        if (page.licenseManagerButton.getSelection()) {
            SwtUtils.setChildrenEnabled(endpointComposite, false);
        }
        // Runs on every selection event, so the page's completion state is rechecked after either
        // choice.
        page.getContainer().updateButtons();
    }
}

package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.SwtUtils;

/**
 * Listener for the Access Manager radio button on AuthenticationManagerPage.
 */
class EndpointToggleListener extends SelectionAdapter {

        final Composite endpointComposite;
        final AuthenticationManagerPage page;

        EndpointToggleListener(AuthenticationManagerPage page,
            Composite endpointComposite) {
            this.page = page;
            this.endpointComposite = endpointComposite;
        }

        /**
         * Enables the endpoint controls when Access Manager is selected and refreshes the wizard buttons.
         *
         * @param event an event containing information about the selection
         */
        @Override
        public void widgetSelected(SelectionEvent event) {
            // This listener only ever enables the endpoint controls. It never disables them.
            if (page.accessManagerButton.getSelection()) {
                SwtUtils.setChildrenEnabled(endpointComposite, true);
            }
            // Re-evaluates canFlipToNextPage, which depends on which radio is selected and on the
            // endpoint text.
            page.getContainer().updateButtons();
        }
    }

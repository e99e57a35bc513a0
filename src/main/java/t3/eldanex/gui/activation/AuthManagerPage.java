/*
 * Hosts an import-settings selector on a padded panel and exposes the user's choice through
 * ImportSelectionProvider. buildControls creates the selector from the wizard's settings model,
 * and getSelectedSettings reads it back through ImportSettingsPanel.selectedOf, so the selector
 * field is set only once the controls exist. The page reports the Finish step and has no next
 * page.
 */
package t3.eldanex.gui.activation;

import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class AuthManagerPage extends AbstractActivationPage implements ImportSelectionProvider {
    private ImportSettingsPanel endpointSelector;

    public AuthManagerPage(String name) {
        super(name);
    }

    @Override
    void buildControls(Composite container) {
        Composite panel = new Composite(container, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.builder()
                                         .margins(30, 30, 30, 0)
                                         .spacing(0, 15)
                                         .build());
        panel.setLayoutData(GridDataBuilder.builder()
                                           .grab(true, false)
                                           .build());
        // Stored in a field so getSelectedSettings can pass the same panel to the static
        // selectedOf helper later.
        endpointSelector = new ImportSettingsPanel(panel, getActivationWizard().getSettingsModel());
    }

    @Override
    public Set getSelectedSettings() {
        return ImportSettingsPanel.selectedOf(endpointSelector);
    }

    @Nonnull
    @Override
    public ActivationStep getStep() {
        return ActivationStep.Finish;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }
}

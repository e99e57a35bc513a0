/*
 * Lets the user choose the License Manager or the Access Manager as the registration or login
 * endpoint, with a URL field that only matters for the Access Manager. buildControls adds a header
 * and the radio options. Their initial state comes from AccessManager, and the URL is prefilled
 * from AccessManagerSettings. canFlipToNextPage gates Next on that choice, and getNextPage writes
 * the choice back to AccessManager before handing over to the login page. Going back leads to the
 * EULA page.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.access.AccessManager;
import t3.access.settings.AccessManagerSettings;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

public class AuthenticationManagerPage extends AbstractActivationPage {

    private Text endpointField;
    /**
     * Package-visible so the selection listeners created in buildEndpointOptions can read which
     * radio is selected.
     */
    Button accessManagerButton;
    Button licenseManagerButton;

    public AuthenticationManagerPage(String name) {
        super(name);
    }

    @Override
    void buildControls(Composite parent) {
        Composite wrapper = new Composite(parent, SWT.NONE);
        wrapper.setLayout(GridLayoutBuilder.builder()
                                           .spacing(-1, 15)
                                           .margins(30, 30, 30, 30)
                                           .build());
        wrapper.setLayoutData(GridDataBuilder.builder()
                                             .grab(true, true)
                                             .build());

        Label pageTitle = (Label) SwtUtils.createLabelOrLink(wrapper, false);
        pageTitle.setText("Registration/Login service manager");
        pageTitle.setFont(getTitleFont());

        Label pageDescription = (Label) SwtUtils.createLabelOrLink(wrapper, false);
        pageDescription.setText("Choose a service as the interaction endpoint for registration or authentication.");

        SwtUtils.addSeparator(wrapper);


        buildEndpointOptions(wrapper);
    }

    private void buildEndpointOptions(Composite parent) {
        Composite endpointOptions = new Composite(parent, SWT.NONE);
        endpointOptions.setLayout(GridLayoutBuilder.builder()
                                                   .padding(0, 5)
                                                   .build());
        endpointOptions.setLayoutData(GridDataBuilder.builder()
                                                     .grab(true, false)
                                                     .build());
        // Both radios share one parent composite, so SWT treats them as one group and selecting
        // one clears the other.
        licenseManagerButton = new Button(endpointOptions, SWT.RADIO);
        licenseManagerButton.setText("Enable License Manager");
        licenseManagerButton.setLayoutData(GridDataBuilder.fixedBuilder()
                                                         .grab(true, false)
                                                         .build());
        accessManagerButton = new Button(endpointOptions, SWT.RADIO);
        accessManagerButton.setText("Enable Access Manager");
        accessManagerButton.setLayoutData(GridDataBuilder.fixedBuilder()
                                                         .grab(true, false)
                                                         .build());
        // The endpoint row is a third child under the radios, and enabling or disabling its
        // children is how the URL field is switched on and off.
        Composite endpointComposite = new Composite(endpointOptions, SWT.NONE);
        endpointComposite.setLayout(GridLayoutBuilder.builder()
                                                     .numColumns(2)
                                                     .build());
        endpointComposite.setLayoutData(GridDataBuilder.builder()
                                                       .grab(true, false)
                                                       .build());
        Label urlLabel = new Label(endpointComposite, SWT.NONE);
        urlLabel.setText("Endpoint:");
        endpointField = (Text) WidgetFactory2.TEXT_FIELD.create(endpointComposite);
        endpointField.setLayoutData(GridDataBuilder.builder()
                                                   .grab(true, false)
                                                   .build());
        // Every edit re-runs the container's button update, so Next reflects canFlipToNextPage for
        // the current text.
        endpointField.addModifyListener(e -> getContainer().updateButtons());

        // The initial radio and the enabled state of the URL row mirror whether Access Manager is
        // currently enabled.
        if (AccessManager.getInstance().isAccessEnabled()) {
            accessManagerButton.setSelection(true);
            SwtUtils.setChildrenEnabled(endpointComposite, true);
        } else {
            licenseManagerButton.setSelection(true);
            SwtUtils.setChildrenEnabled(endpointComposite, false);
        }

        // A blank or missing saved URL leaves the field empty, which keeps Next disabled while
        // Access Manager is selected.
        String savedUrl = AccessManagerSettings.getInstance().getServerUrl();
        if (!StringUtils.isBlank(savedUrl)) {
            endpointField.setText(savedUrl);
        }

        accessManagerButton.addSelectionListener(new EndpointToggleListener(this, endpointComposite));
        licenseManagerButton.addSelectionListener(new ImportChoiceListener(this, endpointComposite));
    }

    /**
     * Writes the radio choice and the field text to AccessManager inside a begin/end pair on the
     * InfoProviderRegistry batch. The URL text is passed even when License Manager is selected.
     */
    private void saveSelection() {
        InfoProviderRegistry.getBatch().begin();
        AccessManager.getInstance().configure(accessManagerButton.getSelection(), endpointField.getText());
        InfoProviderRegistry.getBatch().end();
    }

    @Nonnull
    @Override
    public ActivationStep getStep() {
        return ActivationStep.AuthenticationManager;
    }

    @Override
    public IWizardPage getNextPage() {
        // Saving is a side effect of asking for the next page, so each call to getNextPage applies
        // the current choice before the login page is returned.
        saveSelection();
        return getActivationWizard().loginPage;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return getActivationWizard().eulaPage;
    }

    @Override
    public boolean canFlipToNextPage() {
        // Next is allowed for License Manager whatever the field holds. For Access Manager the
        // field must contain non-whitespace text: "   " blocks it, while "a" passes.
        return licenseManagerButton.getSelection()
               || (accessManagerButton.getSelection() && isEndpointValid(endpointField.getText()));
    }

    /**
     * Only blankness is checked; the text is not parsed as a URL.
     */
    private boolean isEndpointValid(String endpointUrl) {
        return !StringUtils.isBlank(endpointUrl);
    }
}

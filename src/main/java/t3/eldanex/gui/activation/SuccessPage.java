/*
 * Final activation page: it thanks the user and describes the resulting license, using two views
 * from AppRuntime, a license snapshot and the current license info. buildControls creates the
 * labels with placeholder text; refresh fills them in, hiding the trial details for full licenses
 * or unexpected states and choosing the trial-end or full-edition wording for the link. An
 * import-settings panel is added only when the wizard reports importable settings, and
 * getSelectedSettings reads the user's choices from it.
 */
package t3.eldanex.gui.activation;

import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.common.license.DisplayInfoProvider;
import t3.common.license.trial.TrialLicense;
import app.utils.AppConfig;
import app.utils.AppRuntime;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class SuccessPage extends AbstractActivationPage implements ImportSelectionProvider
{
    /**
     * Stays null when the wizard has no importable settings at build time.
     */
    private ImportSettingsPanel trialStatusView;

    private Label thankYouLabel;
    private Label trialLabel;
    private Label trialNoteLabel;
    private Link revertLink;
    private Composite contentComposite;

    public SuccessPage(String pageName)
    {
        super(pageName);
    }

    @Override
    void buildControls(Composite panelParent)
    {
        contentComposite = new Composite(panelParent, SWT.NONE);
        contentComposite.setLayout(GridLayoutBuilder.create().margins(30, 30, 30, 0).spacing(0, 15).build());
        contentComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        Composite titleSection = new Composite(contentComposite, SWT.NONE);
        titleSection.setLayout(GridLayoutBuilder.create().columns(2).build());
        titleSection.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        new Label(titleSection, SWT.NONE).setImage(IconRegistry.getImage(IconKey.RegistrationSuccess));
        Composite container = new Composite(titleSection, SWT.NONE);
        container.setLayout(GridLayoutBuilder.create().build());
        container.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        thankYouLabel = SwtUtils.createWrappedText(container, false);
        thankYouLabel.setText("Thank you for activating Studio 3T");
        thankYouLabel.setFont(getTitleFont());

        trialLabel = new Label(container, SWT.NONE);
        // Placeholder only; refresh replaces it with the real trial length.
        trialLabel.setText("Your XX day full product trial is now active.");

        trialNoteLabel = SwtUtils.createLabel(contentComposite);

        revertLink = SwtUtils.createWrappedText(contentComposite, true);
        SwtUtils.openLinksExternally(revertLink);

        if (getActivationWizard().hasImportableSettings())
        {
            trialStatusView = new ImportSettingsPanel(contentComposite, getActivationWizard().getImportableSettings());
        }
    }

    /**
     * Uses exclude as well as invisibility, so the grid layout stops reserving space for the
     * hidden labels; both labels must carry GridData.
     */
    private void hideTrialDetails()
    {
        trialLabel.setVisible(false);
        ((GridData)trialLabel.getLayoutData()).exclude = true;
        trialNoteLabel.setVisible(false);
        ((GridData)trialNoteLabel.getLayoutData()).exclude = true;
    }

    @Override
    public void refresh()
    {
        DisplayInfoProvider licenseSnapshot = AppRuntime.getLicenseSnapshot();
        DisplayInfoProvider licenseState = AppRuntime.getLicenseInfo();

        // Trials get no edition suffix; other licenses append the snapshot's edition name.
        thankYouLabel.setText("Thank you for activating Studio 3T " + (licenseState.isTrial() ? "" : licenseSnapshot.getEdition().displayString()));
        // Skipped when either label is disposed, so that setting text on a dead widget cannot
        // throw.
        if (!SwtUtils.isAnyDisposed(new Widget[]{trialLabel, trialNoteLabel}))
        {
            if (licenseSnapshot.isFullLicense())
            {
                hideTrialDetails();
            }
            else if (licenseState.isTrial())
            {
                // Cast is valid only because isTrial is true here; for example, 14 trial days
                // gives "Your 14 day full product trial is now active."
                int duration = ((TrialLicense)licenseState).getTrialDays();
                trialLabel.setText("Your " + duration + " day full product trial is now active.");
            }
            else
            {
                // Neither a full license nor a trial: the mismatch is logged and the trial lines
                // are hidden instead of showing the placeholder.
                Logger.error("Couldn't update success login page correctly.");
                hideTrialDetails();
            }
        }

        if (licenseState.isTrial())
        {
            String editionName = licenseSnapshot.getEdition().displayString();
            // Editions that need a purchase get a purchase link; the others say which edition the
            // copy reverts to.
            String editionDescription = licenseSnapshot.requiresPurchase()
                ? "you will need to <a href=\"" + AppConfig.PURCHASE_URL + "\">purchase a license</a>."
                : " your copy will revert to the " + editionName + " edition.";
            String text = "Once the trials ends " + editionDescription;
            revertLink.setText(text);
        }
        else
        {
            revertLink.setText("You can now use all the features of the " + licenseSnapshot.getEdition().displayString() + " edition.");
        }

        // Relayouts from the parent because the label texts changed length and trial lines may
        // have been excluded.
        contentComposite.getParent().layout(true, true);
    }

    @Override
    public Set getSelectedSettings()
    {
        // Passes the panel even when it is null, that is, when no importable settings existed at
        // build time.
        return ImportSettingsPanel.selectedOf(trialStatusView);
    }

    @Nonnull
    @Override
    public ActivationStep getStep()
    {
        return ActivationStep.Finish;
    }

    @Override
    public IWizardPage getPreviousPage()
    {
        // Returns null for both directions, leaving the final page with no target to go back or
        // forward to.
        return null;
    }

    @Override
    public IWizardPage getNextPage()
    {
        return null;
    }

}

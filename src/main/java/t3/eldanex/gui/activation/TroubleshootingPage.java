/*
 * Offers fallback actions when normal activation fails: proxy settings, legacy-license activation,
 * a troubleshooting guide and contacting support, each as an icon link row. Legacy activation
 * moves to the result page only when the wizard reports it started. Back returns to the
 * get-started page and there is no next page.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.AppConfig;
import t3.utils.gui.dialogs.license.LicenseDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.support.SupportUrlBuilder;

public class TroubleshootingPage extends AbstractActivationPage
{
    public TroubleshootingPage(String pageName)
    {
        super(pageName);
    }

    @Nonnull
    @Override
    public ActivationStep getStep()
    {
        // Same step as the connectivity check page, so the step list stays on that row while
        // troubleshooting.
        return ActivationStep.ProductActivation;
    }

    @Override
    void buildControls(Composite panelParent)
    {
        Composite composite = new Composite(panelParent, SWT.NONE);
        composite.setLayout(GridLayoutBuilder.create().spacing(0, 10).margins(30, 30, 30, 0).build());
        composite.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        Label name = SwtUtils.createWrappedText(composite, false);
        name.setText("Troubleshooting options");
        name.setFont(getTitleFont());

        Label label = SwtUtils.createWrappedText(composite, false);
        label.setText("If you are using a legacy license or require a proxy server to connect, please choose the appropriate option below.");

        Composite c1 = new Composite(composite, SWT.NONE);
        c1.setLayout(GridLayoutBuilder.create().spacing(0, 5).build());
        c1.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        createLinkRow(c1, IconKey.CogWheel, "Configure my network proxy settings", () -> {
            // Opens the license dialog modally over this page's shell.
            LicenseDialog.open(getShell());
        });
        createLinkRow(c1, IconKey.CogWheel, "Activate Studio 3T using a legacy license", () -> {
            // Stays on this page when the wizard reports that legacy activation did not start.
            if (getActivationWizard().startLegacyActivation())
            {
                getContainer().showPage(getActivationWizard().resultPage);
            }
        });
        createLinkRow(c1, IconKey.Help, "Troubleshoot the most common activation issues", () -> {
            // Program.launch hands the URL to the operating system's default handler, normally the
            // browser.
            Program.launch(AppConfig.ACTIVATION_TROUBLESHOOTING_URL.toUrl());
        });
        createLinkRow(c1, IconKey.Help, "Contact support", () -> {
            // The support URL carries source, page and campaign values that identify where the
            // request came from.
            Program.launch(SupportUrlBuilder.buildTechSupportUrl().withSource("email-verification-dialog").withPage("link").withCampaign("contact-support").toUrl());
        });
    }

    @Override
    public IWizardPage getPreviousPage()
    {
        // Back returns to the get-started page, not to the page the user arrived from.
        return getActivationWizard().getStartedPage;
    }

    @Override
    public IWizardPage getNextPage()
    {
        return null;
    }
}

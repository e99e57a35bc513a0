/*
 * Intro activation page: it explains the two activation steps and chooses its second bullet by
 * whether a trial has already been used, either a purchase link or a trial notice. Each refresh
 * focuses Next, resets the wizard's activation state and starts a background connectivity check
 * against the license server, keeping the future in a public field. The check's result is ignored
 * and only failures are logged. Next leads to the access-manager page or the login page depending
 * on a feature flag, Back leads to the intro page, and a bottom link jumps to troubleshooting.
 */
package t3.eldanex.gui.activation;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.pmw.tinylog.Logger;

import t3.common.license.server.LicenseServerClient;
import app.utils.AppConfig;
import app.utils.AsyncUtils;
import app.utils.FeatureFlag;
import app.utils.gui.GridLayouts;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.wizard.ThemedWizardDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class ConnectivityCheckPage extends AbstractActivationPage
{
    /**
     * Replaced by a new future on every refresh; other code can read it to wait on or inspect the
     * latest check.
     */
    public ListenableFuture connectivityCheck;

    public ConnectivityCheckPage(String pageName)
    {
        super(pageName);
    }

    @Override
    void buildControls(Composite panelParent)
    {
        Composite composite = new Composite(panelParent, SWT.NONE);
        composite.setLayout(GridLayoutBuilder.create().spacing(SWT.DEFAULT, 15).margins(30, 30, 30, 30).build());
        composite.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        Composite titleSection = new Composite(composite, SWT.NONE);
        titleSection.setLayout(GridLayoutBuilder.create().verticalSpacing(13).margins(0, 0, 5, 0).build());
        titleSection.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        Label name = SwtUtils.createWrappedText(titleSection, false);
        name.setText("Activate your copy of Studio 3T");
        name.setFont(getTitleFont());

        Label label = SwtUtils.createWrappedText(titleSection, false);
        label.setText("Studio 3T requires a simple two-step product activation. The process is as follows:");

        Composite c1 = new Composite(composite, SWT.NONE);
        c1.setLayout(GridLayoutBuilder.create().columns(2).spacing(11, 15).build());
        c1.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        // Each step in the two-column grid is an icon label followed by its text, so the cells
        // must be added in pairs.
        new Label(c1, SWT.NONE).setImage(IconRegistry.getImage(IconKey.RegistrationGetStartedMan));
        Label label1 = SwtUtils.createWrappedText(c1, false);
        label1.setText("You will need your own 3T Account - Create one now for free, or log in with an existing account.");
        SwtUtils.addSpacer(c1, new Point(2, 1)); // Give some space between the steps

        // A used trial replaces the trial bullet with an external purchase link, so only one of
        // the two second rows appears.
        if (licenseState.isTrialUsed())
        {
            new Label(c1, SWT.NONE).setImage(IconRegistry.getImage(IconKey.RegistrationGetStartedLicense));
            Link link2 = new Link(c1, SWT.NONE);
            link2.setText("Need a commercial license?" + "\n" + "<a href=\"" + AppConfig.COMMERCIAL_LICENSE_URL + "\">Purchase one here.</a>");
            SwtUtils.openLinksExternally(link2);
        }
        else
        {
            new Label(c1, SWT.NONE).setImage(IconRegistry.getImage(IconKey.RegistrationGetStartedFireworks));
            Label label3 = SwtUtils.createWrappedText(c1, false);
            label3.setText("Enjoy a 14-day trial of Studio 3T Ultimate.");
            label3.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        }

        // Pin troubleshooting-options link to bottom.
        Composite actionContainer = new Composite(composite, SWT.NONE);
        // The container grabs the remaining vertical space and aligns to the bottom, which is what
        // pins the link there.
        actionContainer.setLayout(GridLayouts.withColumns(1));
        actionContainer.setLayoutData(GridDataBuilder.create().grab(false, true).align(SWT.LEFT, SWT.BOTTOM).build());
        createLinkRow(actionContainer, null, "Troubleshooting options", () -> {
            // Jumps straight to the troubleshooting page instead of following getNextPage.
            getContainer().showPage(getActivationWizard().troubleshootingPage);
        });
    }

    @Override
    public void refresh()
    {
        ((ThemedWizardDialog)getActivationWizard().getContainer()).getButton(IDialogConstants.NEXT_ID).setFocus();
        // Runs on every visit, so coming back to this page clears any activation progress from
        // earlier attempts.
        getActivationWizard().resetActivationState();
        // The check runs as a background task, so refresh returns without waiting for the network.
        connectivityCheck = AsyncUtils.submitTask(() -> {
            new LicenseServerClient().checkConnectivity(30000);
            return null;
        }, "License Manager connectivity check");
        // A successful result is discarded; only errors are recorded, and nothing on the page
        // reacts either way.
        AsyncUtils.onComplete(connectivityCheck, (Consumer<Void>) result -> {}, (Consumer<Throwable>) e -> Logger.error(e));
    }

    @Nonnull
    @Override
    public ActivationStep getStep()
    {
        // Shares ProductActivation with the troubleshooting page, so both highlight the same row
        // in the step list.
        return ActivationStep.ProductActivation;
    }

    @Override
    public IWizardPage getPreviousPage()
    {
        return getActivationWizard().introPage;
    }

    @Override
    public IWizardPage getNextPage()
    {
        // Evaluated on every call, so changing the flag at runtime redirects Next without
        // rebuilding the page.
        return FeatureFlag.ACCESS_MANAGER.isEnabled()
            ? getActivationWizard().accessManagerPage
            : getActivationWizard().loginPage;
    }

}

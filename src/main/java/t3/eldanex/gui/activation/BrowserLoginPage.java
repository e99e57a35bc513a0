/*
 * Drives the browser-based sign-up or login step. It shows a spinner and instructions, waits for
 * the ready and activated flags to report a completed login, then picks the next page from the
 * activation result and the license state. refresh either moves forward, clears a pending refresh,
 * or waits on the EULA page's poll request and then schedules a timed CopyMode task 2.5 seconds
 * later; scheduleRefresh clears both flags before that task runs. getNextPage routes to the
 * finish, license, setup, expired or renew page, and canLeave cancels any poll task before
 * leaving.
 */
package t3.eldanex.gui.activation;

import java.time.Clock;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.pmw.tinylog.Logger;

import t3.access.SessionManager;
import t3.common.license.DisplayInfoProvider;
import t3.common.license.LicenseBase;
import t3.common.license.legacy.LegacyLicense;
import t3.common.license.model.LicenseDetails;
import t3.common.license.model.LicenseRegistry;
import t3.common.license.model.SsoUserInfo;
import t3.eldanex.gui.activation.ActivationWizard;
import app.utils.AppRuntime;
import app.utils.AsyncCall;
import app.utils.FeatureFlag;
import app.utils.gui.GridLayouts;
import app.utils.gui.SpinnerStyle;
import app.utils.gui.SpinnerFactory;
import app.utils.gui.ProgressSpinner;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class BrowserLoginPage extends AbstractActivationPage {

    /**
     * Within this class these flags are only cleared. Next depends on ready alone, and getNextPage
     * goes to the finish page unless activated is true.
     */
    public boolean ready = false;
    public boolean activated = false;

    /**
     * When refresh finds this flag true it only clears it; the flag is also cleared when the page
     * moves on.
     */
    private boolean refreshing = false;
    ProgressSpinner spinner;
    Link activationCodeLink;

    /**
     * Cancelled in canLeave when it is present and not already cancelled.
     */
    CompletableFuture pollTask;

    public BrowserLoginPage(String name) {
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
        pageTitle.setText("Sign up or log in to your Forgeworks Account");
        pageTitle.setFont(getTitleFont());

        Label pageDescription = (Label)SwtUtils.createLabelOrLink(wrapper, false);
        pageDescription.setText("Your default browser will launch to continue the product activation.\n"
                                + "Please follow the steps on screen.");

        SwtUtils.addSeparator(wrapper);

        Composite pageContent = new Composite(wrapper, SWT.NONE);
        // Two columns keep the spinner beside the instruction text.
        pageContent.setLayout(GridLayouts.columns(2));
        pageContent.setLayoutData(GridDataBuilder.builder()
                                                 .grab(true, false)
                                                 .build());


        spinner = SpinnerFactory.createSpinner(pageContent, SWT.NONE, SpinnerStyle.Spinner16x16);
        // The spinner runs from the moment the controls exist and is stopped in refresh when
        // waiting on the poll request begins.
        spinner.start();

        Label instruction = (Label) SwtUtils.createLabelOrLink(pageContent, false);
        instruction.setText("After successful login or registration, this window will automatically refresh.");

        Composite wrapper2 = new Composite(wrapper, SWT.NONE);
        wrapper2.setLayout(GridLayouts.columns(1));
        // Grabbing vertical space and aligning bottom-left pushes the activation code link to the
        // bottom of the page.
        wrapper2.setLayoutData(GridDataBuilder.builder()
                                              .grab(false, true)
                                              .align(SWT.LEFT, SWT.BOTTOM)
                                              .build());

        activationCodeLink = createLinkRow(wrapper2, null,
                "Need to type an activation code?",
                () -> getContainer().showPage(getActivationWizard().activationCodePage));
        // Hidden at first; clicking it, once visible, shows the wizard's activation code page.
        activationCodeLink.setVisible(false);
    }


    /**
     * Clearing both flags disables Next and routes getNextPage to the finish page until the flags
     * are set again.
     */
    public void resetFlags() {
        ready = false;
        activated = false;
    }

    /**
     * Shows the next page once the login is complete; otherwise waits for the pending
     * request and schedules another refresh.
     */
    @Override
    public void refresh() {
        // Both flags must be true, because ready alone only enables the Next button. The target
        // comes from getNextPage's routing, and a null result keeps the current page.
        if (ready && activated) {
            refreshing = false;

            final IWizardPage nextPage = getNextPage();
            if (nextPage != null) {
                getContainer().showPage(nextPage);
            }
        }
        else if (refreshing) {
            // A refresh already in flight absorbs this call: the flag is cleared and nothing else
            // happens.
            refreshing = false;
        }
        else {
            spinner.stop();

            // Wait for the pending request, then check again later
            AsyncCall.execute(this.getActivationWizard().eulaPage.pollRequest,
                requestIssued -> scheduleRefresh(),
                error -> {
                    // On failure the error is logged. Then, on the UI thread, the finish page is
                    // shown only if this page is still current, so a user who has navigated away
                    // is not pulled back.
                    Logger.error(error);
                    SwtUtils.runAsync(() -> {
                        if (isCurrentPage()) {
                            getContainer().showPage(getActivationWizard().finishPage);
                        }
                    });
                });
        }

    }

    /**
     * Clearing the flags first means the timed task starts from a not-ready state. Each call
     * creates a new daemon Timer, whose thread does not keep the JVM alive, and it runs one task
     * 2500 ms later.
     */
    private void scheduleRefresh() {
        ready = false;
        activated = false;

        final Timer timer = new Timer(true);
        timer.schedule(new CopyMode(this), 2500);
    }

    /**
     * Runs on the UI thread so the wizard is touched only there, and skips the jump if this page
     * is no longer the current one.
     */
    final void goToFinishPage() {
        SwtUtils.runOnUiThread(() -> {
            if (isCurrentPage()) {
                getContainer().showPage(getActivationWizard().finishPage);
            }
        });
    }

    /**
     * True when the runtime license is not a trial and the new details are a LicenseBase or a
     * LegacyLicense; a trial always gives false.
     */
    private static boolean needsLicenseSetup(DisplayInfoProvider currentLicenseDetails, DisplayInfoProvider newLicenseDetails) {
        return !currentLicenseDetails.isTrial()
               && (newLicenseDetails instanceof LicenseBase
                   || newLicenseDetails instanceof LegacyLicense);
    }

    /**
     * Days left are counted against the system clock in the default zone. A non-trial license with
     * -1 days left counts as expired, 0 days left does not, and a trial never does.
     */
    private static boolean isLicenseExpired(DisplayInfoProvider currentLicenseDetails, LicenseDetails licenseDetails) {
        int daysLeft = licenseDetails.getDaysLeft(Clock.systemDefaultZone());
        return !currentLicenseDetails.isTrial() && daysLeft < 0;
    }

    private AbstractActivationPage pickLicensePage(
        LicenseDetails licenseDetails, DisplayInfoProvider currentLicenseDetails, ActivationWizard wizard) {

        // Checks run in order and the first match wins. A non-trial license past its end date goes
        // to setup even when its status also reports expired. Next, an expired status goes to the
        // expired page, and a restricted renewable license goes to the renew page. Anything else
        // goes to the license page.
        if (isLicenseExpired(currentLicenseDetails, licenseDetails)) {
            return wizard.setupPage;
        }
        if (licenseDetails.getStatus().isExpired()) {
            return wizard.expiredPage;
        }
        if (licenseDetails.getStatus().isRestricted() && licenseDetails.canRenew()) {
            return wizard.renewPage;
        }
        return wizard.licensePage;
    }

    /**
     * Picks the next page from the activation result, the signed-in user and the current license.
     *
     * @return next wizard page
     */
    @Override
    public IWizardPage getNextPage() {
        ActivationWizard wizard = getActivationWizard();

        // Without activation the flow ends at the finish page, whatever the session or license
        // holds.
        if (!activated) {
            return wizard.finishPage;
        }

        DisplayInfoProvider getUserInfo = SessionManager.getInstance().getUserInfo();
        DisplayInfoProvider licenseDetails = LicenseRegistry.getInstance().getCurrentLicense();
        DisplayInfoProvider getLicenseInfo = AppRuntime.getLicenseInfo();

        // An SSO user goes straight to the license page, ahead of any license checks.
        if (getUserInfo instanceof SsoUserInfo) {
            return wizard.licensePage;
        }
        if (licenseDetails instanceof LicenseDetails) {
            return pickLicensePage((LicenseDetails) licenseDetails, getLicenseInfo, wizard);
        }
        // Reached only when the current license is not a LicenseDetails, so setup is chosen by its
        // concrete type and the runtime license's trial state.
        if (needsLicenseSetup(getLicenseInfo, licenseDetails)) {
            return wizard.setupPage;
        }
        return wizard.licensePage;
    }

    @Override
    public IWizardPage getPreviousPage() {
        // With the Access Manager feature flag on, Back returns to the endpoint choice page;
        // otherwise it returns to the EULA page.
        return FeatureFlag.ACCESS_MANAGER.isEnabled() ?
                getActivationWizard().authManagerPage :
                getActivationWizard().eulaPage;
    }

    @Override
    public boolean canFlipToNextPage() {
        return this.ready;
    }

    @Override
    public boolean canLeave() {
        // Cancelling with interruption allowed stops the poll task before the wizard leaves. A
        // null or already-cancelled task is left alone, and the leave decision itself stays with
        // the superclass.
        if (pollTask != null && !pollTask.isCancelled()) {
            pollTask.cancel(true);
        }
        return super.canLeave();
    }

    @Nonnull
    @Override
    public ActivationStep getStep() {
        return ActivationStep.LoginPage;
    }
}

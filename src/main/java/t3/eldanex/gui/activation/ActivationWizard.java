/*
 * Runs product activation as a JFace wizard: the pages are added in order, but each page picks its
 * own next page, and finishing is allowed only on a reporting page while the runtime says the
 * licence is valid. Showing the login page starts the browser sign-in, a chain of futures in which
 * each round is stored in the agreement page's pollRequest and only the stored round may start the
 * next one, so a reset cuts the chain. Settings files of another installation are looked up once
 * and copied on finish when the final page offers a choice.
 */
package t3.eldanex.gui.activation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import app.utils.AppRuntime;
import app.utils.FeatureFlag;
import t3.common.licensing.importdialog.LicenseImportDialog;
import t3.utils.gui.wizard.WizardPageBase;
import t3.utils.swt.SwtUtils;

/**
 * The product activation wizard shown at start while no licence is in force: licence agreement,
 * connectivity check, (Access Manager choice,) browser sign-in or activation code, and a final
 * page telling the outcome. It can only be finished once a valid licence is in force; closing it
 * asks whether to quit.
 */
public class ActivationWizard extends WizardPageBase {

    /** Settings files of another installation that are never taken over. */
    private static final List<String> NOT_IMPORTED = List.of("log.txt", "state", "state.debug", "license");

    /**
     * Sibling settings folders in the user's home; the one matching this installation's own folder
     * name is skipped.
     */
    private static final List<String> INSTALLATION_DIRS = List.of(".3T", ".3T_community", ".3T_access_manager");

    private final ActivationClient activationClient = new ActivationClient();

    public final EulaPage eulaPage = new EulaPage(ActivationStep.Eula.getText());
    /** The first page; the connectivity check page goes back to it. */
    public final EulaPage introPage = eulaPage;
    public final ConnectivityCheckPage getStartedPage = new ConnectivityCheckPage(ActivationStep.ProductActivation.getText());
    public final TroubleshootingPage troubleshootingPage = new TroubleshootingPage(ActivationStep.ProductActivation.getText());
    /**
     * Null while the Access Manager flag is off; addPages then leaves it out.
     */
    public final AuthenticationManagerPage accessManagerPage =
            FeatureFlag.ACCESS_MANAGER.isEnabled() ? new AuthenticationManagerPage(ActivationStep.AuthenticationManager.getText()) : null;
    /**
     * Same object as accessManagerPage; the other second names below likewise point at an existing
     * page, so identity checks hold for either name.
     */
    public final AuthenticationManagerPage authManagerPage = accessManagerPage;
    public final BrowserLoginPage loginPage = new BrowserLoginPage(ActivationStep.LoginPage.getText());
    public final ActivationCodePage activationCodePage = new ActivationCodePage(ActivationStep.LoginPage.getText());
    /** Shown when a licence is in force after the sign-in or the activation code. */
    public final SuccessPage licensePage = new SuccessPage(ActivationStep.Finish.getText());
    public final SuccessPage resultPage = licensePage;
    /** Shown for a registered (legacy) licence: taking over the settings of another installation. */
    public final AuthManagerPage setupPage = new AuthManagerPage(ActivationStep.Finish.getText());
    /** Shown when the sign-in ended without a licence in force. */
    public final NoLicensePage finishPage = new NoLicensePage(ActivationStep.Finish.getText());
    public final NoLicensePage expiredPage = finishPage;
    /** Shown when the licence is in force with a warning (restricted). */
    public final ActivationWarningPage renewPage = new ActivationWarningPage(ActivationStep.Finish.getText());

    private Map<String, Path> importableSettings;

    public ActivationWizard() {
        setWindowTitle("Activate " + AppRuntime.getDisplayName());
        setNeedsProgressMonitor(false);
        // Every showing of the login page asks for a sign-in; startBrowserLogin ignores the call
        // while one is running.
        loginPage.addShowingListener(this::startBrowserLogin);
    }

    @Override
    public void addPages() {
        addPage(eulaPage);
        addPage(getStartedPage);
        addPage(troubleshootingPage);
        if (accessManagerPage != null) {
            addPage(accessManagerPage);
        }
        addPage(loginPage);
        addPage(activationCodePage);
        addPage(licensePage);
        addPage(setupPage);
        addPage(finishPage);
        addPage(renewPage);
    }

    @Override
    public IWizardPage getStartingPage() {
        return eulaPage;
    }

    public ActivationClient getActivationClient() {
        return activationClient;
    }

    /**
     * Finishing needs a valid licence in force and one of the pages that report it.
     */
    @Override
    public boolean canFinish() {
        // The container is null before the dialog is created, and finishing is refused then.
        IWizardPage page = getContainer() == null ? null : getContainer().getCurrentPage();
        boolean reportPage = page == licensePage || page == setupPage || page == renewPage;
        return reportPage && AppRuntime.getLicenseInfo().isValid();
    }

    @Override
    public boolean performFinish() {
        // Checked again, as the licence can have changed since the button was enabled; returning
        // false keeps the dialog open.
        if (!AppRuntime.getLicenseInfo().isValid()) {
            return false;
        }
        IWizardPage page = getContainer().getCurrentPage();
        // Only a page that offers a choice of settings triggers the copy; other reporting pages
        // finish without it.
        if (page instanceof ImportSelectionProvider provider) {
            importSettings(provider.getSelectedSettings());
        }
        return true;
    }

    /**
     * Forgets a running sign-in, so that the next visit of the login page starts afresh.
     */
    public void resetActivationState() {
        // Cleared before cancelling, so the pending round's callback finds another value in
        // pollRequest and starts no further poll.
        CompletableFuture<Boolean> running = eulaPage.pollRequest;
        eulaPage.pollRequest = null;
        if (running != null) {
            // Completes the round with a CancellationException, so its thenAccept callback never
            // runs.
            running.cancel(true);
        }
        // Also makes a poll that is still waiting out its pause fail instead of asking the server.
        activationClient.cancel();
        loginPage.resetFlags();
    }

    /**
     * Stops everything the wizard started (the dialog was closed without finishing).
     */
    public void cancel() {
        resetActivationState();
    }

    /**
     * Asks whether to quit, as the program can't be used without activation.
     */
    public boolean confirmExit() {
        return MessageDialog.openQuestion(getShell(), "Exit " + AppRuntime.getDisplayName(),
                AppRuntime.getDisplayName() + " can only be used once it is activated.\n\nDo you want to exit?");
    }

    /**
     * Opens the dialog for importing a registered licence key.
     *
     * @return true when a valid licence is in force afterwards
     */
    public boolean startLegacyActivation() {
        if (new LicenseImportDialog(getShell()).open() != Window.OK) {
            return false;
        }
        // Pressing OK alone doesn't prove validity, so the licence state is reloaded before the
        // check.
        AppRuntime.refreshLicenseState();
        return AppRuntime.getLicenseInfo().isValid();
    }

    // browser sign-in

    private void startBrowserLogin() {
        CompletableFuture<Boolean> running = eulaPage.pollRequest;
        // A failed round (refused request, network error, cancel) allows a restart; a running or
        // successfully ended sign-in does not.
        if (running != null && !running.isCompletedExceptionally()) {
            return;
        }
        loginPage.resetFlags();
        // false marks the first round as the opening of the request, whose true result only means
        // the browser was launched.
        chain(activationClient.startBrowserLogin(), false);
    }

    /**
     * Makes the round the pending request and, when it ends well, starts the next poll; a poll
     * that brings the licence ends the sign-in.
     */
    private void chain(CompletableFuture<Boolean> round, boolean poll) {
        eulaPage.pollRequest = round;
        round.thenAccept(signedIn -> {
            // A round that was replaced, or dropped by a reset, ends here, so two chains never
            // keep polling at once.
            if (eulaPage.pollRequest != round) {
                return;
            }
            // Example: the opening completes true, then polls give false, false, true; the first
            // three rounds each start the next poll after the pause and the fourth ends the chain.
            // A failed round stops the chain because thenAccept skips exceptional results.
            if (poll && Boolean.TRUE.equals(signedIn)) {
                // The page must be changed on the UI thread, while this callback may run on a pool
                // thread.
                SwtUtils.runAsync(this::loginCompleted);
            } else {
                chain(activationClient.pollLogin(), true);
            }
        });
    }

    private void loginCompleted() {
        // Reloads the licence state first so that the final pages and canFinish see the new
        // licence.
        AppRuntime.refreshLicenseState();
        loginPage.ready = true;
        loginPage.activated = true;
        // The flags stay set when the page is hidden or disposed; only a page that is shown is
        // redrawn now.
        if (loginPage.getControl() != null && !loginPage.getControl().isDisposed() && loginPage.isCurrentPage()) {
            loginPage.refresh();
        }
    }

    // settings of another installation

    /**
     * The settings files of another installation on this machine that this one does not have.
     */
    public Map<String, Path> getImportableSettings() {
        // Computed on first use and kept for the wizard's life, so files that appear later are not
        // offered.
        if (importableSettings == null) {
            importableSettings = findImportableSettings();
        }
        return importableSettings;
    }

    public Map<String, Path> getSettingsModel() {
        return getImportableSettings();
    }

    public boolean hasImportableSettings() {
        return !getImportableSettings().isEmpty();
    }

    private static Map<String, Path> findImportableSettings() {
        Map<String, Path> found = new LinkedHashMap<>();
        Path own = AppDirectories.getAppDataDir();
        if (own == null) {
            return found;
        }
        for (String dir : INSTALLATION_DIRS) {
            if (dir.equals(AppDirectories.appDirName)) {
                continue;
            }
            // Same last folder name as this installation's data folder, but under the sibling
            // folder; for example, a data folder ending in N with the sibling .3T_community gives
            // the home folder's .3T_community/N.
            Path other = Paths.get(System.getProperty("user.home"), dir, own.getFileName().toString());
            if (!Files.isDirectory(other)) {
                continue;
            }
            try (Stream<Path> files = Files.list(other)) {
                // Only plain files the own folder lacks are taken, and putIfAbsent lets the
                // earlier folder of INSTALLATION_DIRS win when two installations hold the same
                // name.
                files.filter(Files::isRegularFile)
                        .filter(file -> !NOT_IMPORTED.contains(file.getFileName().toString()))
                        .filter(file -> !Files.exists(own.resolve(file.getFileName())))
                        .forEach(file -> found.putIfAbsent(file.getFileName().toString(), file));
            } catch (IOException e) {
                // A folder that can't be listed is skipped, so the other folders are still
                // offered.
                Logger.warn(e, "Settings of {} can't be listed", other);
            }
        }
        return found;
    }

    private void importSettings(Set<?> selected) {
        Path own = AppDirectories.getAppDataDir();
        if (own == null) {
            return;
        }
        for (Object name : selected) {
            // Names that are not among the importable files are ignored.
            Path source = getImportableSettings().get(String.valueOf(name));
            if (source == null) {
                continue;
            }
            try {
                // Without a replace option the copy fails on an existing target; that file is
                // logged and the loop goes on.
                Files.copy(source, own.resolve(source.getFileName()));
                Logger.info("Took over {}", source);
            } catch (IOException e) {
                Logger.error(e, "Could not take over {}", source);
            }
        }
    }
}

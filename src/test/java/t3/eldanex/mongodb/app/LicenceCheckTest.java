package t3.eldanex.mongodb.app;

import static app.eldanex.gui.StandInWindow.click;
import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.findAll;
import static app.eldanex.gui.StandInWindow.press;
import static app.eldanex.gui.StandInWindow.pump;
import static app.eldanex.gui.StandInWindow.waitFor;
import static app.eldanex.gui.StandInWindow.withDialogs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.AppRuntime;
import app.utils.Platform;
import standin.license.LicenseServerStandIn;
import t3.common.license.server.LicenseServerClient;
import t3.common.license.server.LicenseServerException;
import t3.eldanex.gui.activation.ActivationWizard;
import t3.eldanex.gui.activation.NoActiveLicenseDialog;
import t3.utils.gui.modal.DialogImage;

/**
 * Issues 3 and 25: the start's licence check on a fresh profile, the activation wizard the
 * launcher shows against the refusing licence-server stand-in, and the no-active-licence dialog.
 */
class LicenceCheckTest {

    private static LicenseServerStandIn licenceServer;

    @BeforeAll
    static void startLicenceServer() throws Exception {
        StandInWindow.useTempHome();
        licenceServer = LicenseServerStandIn.start(0);
        System.setProperty(LicenseServerClient.URL_PROPERTY, licenceServer.getUrl());
        AppRuntime.initialize();
    }

    @AfterAll
    static void stopLicenceServer() {
        System.clearProperty(LicenseServerClient.URL_PROPERTY);
        licenceServer.close();
    }

    /** The wizard in the dialog that showLoginDialog builds, opened without blocking. */
    private static ExitOnCloseDialog openWizard(Shell parent, ActivationWizard wizard) {
        ExitOnCloseDialog dialog = new ExitOnCloseDialog(parent, wizard, DialogImage.NONE,
                Platform.isWindows(), false, false, wizard);
        // Without blocking, open returns at once, and the test drives the wizard by pumping the
        // default display.
        dialog.setBlockOnOpen(false);
        dialog.open();
        pump(Display.getDefault());
        return dialog;
    }

    /** Ends the wizard as the test's cleanup (close() itself would ask to quit the program). */
    private static void dispose(ExitOnCloseDialog dialog, ActivationWizard wizard, Shell parent) {
        // The wizard is cancelled first, then its shell is disposed directly if it is still open,
        // and the parent goes last.
        wizard.cancel();
        if (dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.getShell().dispose();
        }
        parent.dispose();
        pump(Display.getDefault());
    }

    @Test
    void freshProfileStopsAtTheActivationWizardAndClosingAsksToQuit() {
        // The temporary home is empty, so validation finds no stored licence.
        AppRuntime.validateLicense();
        assertTrue(AppRuntime.getActiveLicense().isNone());
        assertTrue(Studio3TLauncher.shouldShowLogin(), "no licence stored: the login must be shown");

        Shell parent = new Shell(Display.getDefault());
        ActivationWizard wizard = new ActivationWizard();
        ExitOnCloseDialog dialog = openWizard(parent, wizard);
        try {
            // The wizard opens on its EULA page, and Next stays disabled until the agreement check
            // box is ticked.
            assertSame(wizard.eulaPage, dialog.getCurrentPage());
            assertFalse(find(dialog.getShell(), Button.class, b -> b.getText().equals("&Next >")).isEnabled(), "the agreement is not accepted yet");
            assertFalse(wizard.canFinish());

            // Closing asks whether to quit; "No" keeps the wizard (and the program) up.
            assertFalse(withDialogs(Display.getDefault(), () -> assertFalse(dialog.close()), question -> press(question, "No"))
                    .isEmpty(), "closing the wizard asks first");
            // The shell still being alive shows that the No answer kept the wizard open.
            assertFalse(dialog.getShell().isDisposed());
        } finally {
            dispose(dialog, wizard, parent);
        }
    }

    @Test
    void signInAgainstTheRefusingServerEndsOnTheNoLicencePage() throws Exception {
        Shell parent = new Shell(Display.getDefault());
        ActivationWizard wizard = new ActivationWizard();
        ExitOnCloseDialog dialog = openWizard(parent, wizard);
        try {
            Shell shell = dialog.getShell();
            // The first check box on the shell is taken to be the agreement, and ticking it
            // enables Next.
            click(find(shell, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0));
            press(shell, "Next >");
            assertSame(wizard.getStartedPage, dialog.getCurrentPage());

            ExecutionException refused = assertThrows(ExecutionException.class, () -> wizard.getStartedPage.connectivityCheck.get());
            assertInstanceOf(LicenseServerException.class, refused.getCause());

            press(shell, "Next >");
            // The refused sign-in moves on asynchronously. The test waits up to 10 seconds for
            // finishPage and names the current page if it never arrives.
            assertTrue(waitFor(Display.getDefault(), () -> dialog.getCurrentPage() == wizard.finishPage, 10_000),
                    "the refused sign-in must end on the no-licence page, was " + dialog.getCurrentPage().getName());
            assertTrue(AppRuntime.getLicenseInfo().isNone());
            assertFalse(wizard.canFinish());
        } finally {
            dispose(dialog, wizard, parent);
        }
    }

    @Test
    void anActivationCodeIsRefused() {
        Shell parent = new Shell(Display.getDefault());
        ActivationWizard wizard = new ActivationWizard();
        ExitOnCloseDialog dialog = openWizard(parent, wizard);
        try {
            // The login page's "Need to type an activation code?" link shows this page.
            dialog.showPage(wizard.activationCodePage);
            pump(Display.getDefault());
            Shell shell = dialog.getShell();
            // The activation code field is the visible single-line Text, which skips any
            // multi-line text on the page.
            org.eclipse.swt.widgets.Text code = find(shell, org.eclipse.swt.widgets.Text.class,
                    t -> t.isVisible() && (t.getStyle() & SWT.MULTI) == 0);
            code.setText("ABCD-1234");
            pump(Display.getDefault());
            press(shell, "Next >");

            // The refusal appears as a visible CLabel that starts with the apology text. The
            // wizard must stay on the code page with no licence stored.
            assertTrue(waitFor(Display.getDefault(), () -> !findAll(shell, CLabel.class,
                    l -> l.getVisible() && l.getText().startsWith("Sorry, something went wrong")).isEmpty(), 10_000),
                    "the refusal must be shown on the page");
            assertSame(wizard.activationCodePage, dialog.getCurrentPage());
            assertTrue(AppRuntime.getLicenseInfo().isNone());
        } finally {
            dispose(dialog, wizard, parent);
        }
    }

    @Test
    void noActiveLicenceDialogLogoutAnswersTwo() {
        Shell parent = new Shell(Display.getDefault());
        try {
            NoActiveLicenseDialog dialog = new NoActiveLicenseDialog(parent);
            dialog.setBlockOnOpen(false);
            dialog.open();
            pump(Display.getDefault());
            Link logout = find(dialog.getShell(), Link.class, l -> l.getText().contains("Log out and re-activate"));
            click(logout);
            // 2 makes the launcher log out, reset the window and show the login again.
            assertEquals(NoActiveLicenseDialog.CLOSE_RETURN_CODE, dialog.getReturnCode());
            // Clicking the link closes the dialog by itself, leaving its shell null or disposed.
            assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed());
        } finally {
            parent.dispose();
            pump(Display.getDefault());
        }
    }
}

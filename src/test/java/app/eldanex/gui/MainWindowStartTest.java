/*
 * Builds the main window step by step in the launcher's order, then checks its menus, toolbar,
 * sidebar and tab area, the Help > My License page, and that the licence import dialog refuses
 * first a malformed email and then a key with a bad signature. Each test builds a fresh shell
 * through buildMainWindow, which records the shell and connections in fields so that closeWindow
 * can dispose them after every test. Dialogs are answered through the static withDialogs and press
 * helpers of StandInWindow.
 */
package app.eldanex.gui;

import static app.eldanex.gui.StandInWindow.findAll;
import static app.eldanex.gui.StandInWindow.press;
import static app.eldanex.gui.StandInWindow.pump;
import static app.eldanex.gui.StandInWindow.withDialogs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.common.license.LicenseManager;
import t3.common.licensing.importdialog.LicenseImportDialog;
import t3.eldanex.mongodb.app.AppConnections;
import t3.utils.settings.product.ProductSettings;

/**
 * Issues 3 and 25 behind the licence check: the main window as the launcher builds it after the
 * check (window, connections, contents), Help > My License, and importing a licence key.
 */
class MainWindowStartTest {

    /**
     * Set by buildMainWindow and read by closeWindow; null when a test built no window.
     */
    private Shell shell;
    private AppConnections connections;

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    /** The launcher's initializeMainWindow steps on a fresh shell. */
    private AppWindow buildMainWindow() {
        // The shell exists before AppWindow.getOrCreate binds to it, settings load before the
        // connections initialize, and the contents are built last; pump then processes pending
        // display events before the test inspects the widgets.
        shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
        AppWindow window = AppWindow.getOrCreate(shell);
        ProductSettings.getInstance().load();
        connections = new AppConnections(window);
        connections.initialize();
        window.initializeContents();
        pump(Display.getDefault());
        return window;
    }

    @AfterEach
    void closeWindow() {
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
        // The AppWindow instance is cleared only while it still belongs to this shell, so an
        // instance set up by other code is left in place.
        if (AppWindow.getShell() == shell) {
            // Later tests build their own window.
            AppWindow.setInstance(null);
        }
        pump(Display.getDefault());
    }

    private static List<String> texts(MenuItem[] items) {
        List<String> texts = new ArrayList<>();
        for (MenuItem item : items) {
            // Ampersands mark mnemonics in SWT item text and are removed before comparing.
            texts.add(item.getText().replace("&", ""));
        }
        return texts;
    }

    @Test
    void mainWindowBuildsBehindTheCheckAndClosesCleanly() {
        AppWindow window = buildMainWindow();

        assertTrue(shell.isVisible());
        assertTrue(texts(shell.getMenuBar().getItems()).containsAll(List.of("File", "Collection", "Help")),
                "menu bar: " + texts(shell.getMenuBar().getItems()));
        List<String> tools = new ArrayList<>();
        for (ToolBar bar : findAll(shell, ToolBar.class, b -> true)) {
            for (ToolItem item : bar.getItems()) {
                tools.add(item.getText());
            }
        }
        assertTrue(tools.containsAll(List.of("Connect", "IntelliShell", "Export")), "toolbar: " + tools);
        assertNotNull(window.getLayout(), "sidebar");
        assertFalse(window.getTabFolder().isDisposed(), "tab area");

        // A clean exit: closing the window with nothing running disposes it.
        shell.close();
        pump(Display.getDefault());
        assertTrue(shell.isDisposed());
        // The connections are disposed here, because closeWindow handles only the shell and the
        // AppWindow instance.
        connections.dispose();
    }

    @Test
    void helpMyLicenseOpensTheProfileAndLicensePage() {
        buildMainWindow();
        MenuItem myLicense = StandInWindow.menuItem(shell, "Help", "My License");
        // seen[0] receives the dialog title and seen[1] receives the visible labels joined by
        // newlines; both are filled inside the handler.
        String[] seen = new String[2];
        withDialogs(shell.getDisplay(), () -> myLicense.notifyListeners(SWT.Selection, new Event()), dialog -> {
            seen[0] = dialog.getText();
            StringBuilder labels = new StringBuilder();
            for (Label label : findAll(dialog, Label.class, l -> l.isVisible())) {
                labels.append(label.getText()).append('\n');
            }
            seen[1] = labels.toString();
            press(dialog, "Cancel");
        });

        assertEquals("Preferences", seen[0]);
        assertTrue(seen[1].contains("Profile and License"), "page shown: " + seen[1]);
    }

    /** A key in the right form whose signature is not the vendor's. */
    private static String madeUpKey() {
        // The key body is a 4-byte big-endian length of the data, then the data, then a 256-byte
        // signature of repeated 7s, which comes to 4 + 26 + 256 = 286 bytes here.
        byte[] data = "edition=ULTIMATE\nname=Test".getBytes(StandardCharsets.UTF_8);
        byte[] signature = new byte[256];
        Arrays.fill(signature, (byte) 7);
        ByteBuffer content = ByteBuffer.allocate(4 + data.length + signature.length);
        content.putInt(data.length).put(data).put(signature);
        // The MIME encoder wraps the Base64 text at 76 characters per line, placed between the
        // begin and end marker lines.
        return "---BEGIN LICENSE KEY---\n" + Base64.getMimeEncoder().encodeToString(content.array())
                + "\n---END LICENSE KEY---";
    }

    /** The text of the error box the import dialog shows, answered with OK. */
    private static String submitAndReadError(Shell importShell) {
        String[] error = new String[1];
        // Submit is pressed inside withDialogs so the error box it opens is handled by the
        // callback. The message is read from the box's Link widgets, and error[0] stays null if no
        // box appears.
        withDialogs(importShell.getDisplay(), () -> press(importShell, "Submit"), box -> {
            StringBuilder text = new StringBuilder();
            for (Link link : findAll(box, Link.class, l -> true)) {
                text.append(link.getText());
            }
            error[0] = text.toString();
            press(box, "OK");
        });
        return error[0];
    }

    @Test
    void importingAMadeUpKeyIsRefused() {
        buildMainWindow();
        LicenseImportDialog dialog = new LicenseImportDialog(shell);
        // With blocking off, open returns at once instead of running its own event loop, so the
        // test can fill the fields afterwards.
        dialog.setBlockOnOpen(false);
        dialog.open();
        pump(Display.getDefault());
        Shell importShell = dialog.getShell();
        try {
            // The fields are used by position: two name fields, then the email, then the licence
            // key.
            List<Text> fields = findAll(importShell, Text.class, t -> true);
            fields.get(0).setText("Ada");
            fields.get(1).setText("Tester");
            fields.get(2).setText("not-an-address");
            fields.get(3).setText(madeUpKey());
            pump(Display.getDefault());

            // With a malformed address, the email check answers before the key is judged.
            assertTrue(submitAndReadError(importShell).contains("valid email address"));

            fields.get(2).setText("ada@example.org");
            String refusal = submitAndReadError(importShell);
            assertTrue(refusal.contains("Your license key seems to be corrupted"), refusal);
            assertFalse(importShell.isDisposed(), "the dialog stays open with the input kept");
            assertTrue(new LicenseManager().getLicenseInfo().isNone(), "nothing was stored");
        } finally {
            // The import shell is disposed in finally, so a failed assertion does not leave it
            // open for later tests.
            if (!importShell.isDisposed()) {
                importShell.dispose();
            }
        }
    }
}

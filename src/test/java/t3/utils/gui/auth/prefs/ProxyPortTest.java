/*
 * Builds the proxy settings panel in a bare shell, turns the proxy on, fills in a host and picks
 * the first entry of the two-item combo. It then sets the port to 70000 and to 8080 and checks
 * what validate returns. The host and port fields are private, so they are reached by reflection.
 */
package t3.utils.gui.auth.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import t3.utils.gui.preferences.ValidationError;

/** Issue 26, job 1: the proxy page of Preferences refuses a port outside 1..65535. */
class ProxyPortTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void invalidProxyPortIsRefused() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        try {
            shell.setLayout(new FillLayout());
            ProxySettingsPanel page = new ProxySettingsPanel(shell);
            // Getting the control builds the widgets that the presses and lookups below need.
            page.getControl();
            StandInWindow.press(shell, "Use proxy server configuration");
            java.lang.reflect.Field host = ProxySettingsPanel.class.getDeclaredField("hostText");
            host.setAccessible(true);
            ((Text) host.get(page)).setText("proxy.example.org");
            // The combo is found only by its having exactly two items.
            StandInWindow.find(shell, Combo.class, c -> c.getItemCount() == 2).select(0);
            java.lang.reflect.Field portField = ProxySettingsPanel.class.getDeclaredField("portText");
            portField.setAccessible(true);
            Text port = (Text) portField.get(page);

            // 70000 is above 65535, so validate must return the port error; 8080 is in range and
            // must give null.
            port.setText("70000");
            ValidationError error = page.validate();
            // A null error maps to null, so the assert fails with a message instead of a
            // NullPointerException.
            assertEquals("Please specify a valid port number.", error == null ? null : error.description);

            port.setText("8080");
            assertNull(page.validate());
        } finally {
            shell.dispose();
        }
    }
}

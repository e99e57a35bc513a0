/*
 * Sets up the macOS application menu for a running display. It sets the SWT application name and
 * routes the display's Close event to the quit listener. It then walks the system menu's items by
 * their SWT ids, renaming About and Quit and attaching the About and Preferences listeners.
 */
package t3.utils.gui.osx;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the macOS application menu: the application name, About and Preferences items, and Quit.
 * Uses SWT's system menu, so it does nothing on platforms without one.
 */
public class CocoaUIEnhancer {

    private final String appName;

    public CocoaUIEnhancer(String appName) {
        this.appName = appName;
    }

    /**
     * @param quitListener gets the display's Close event when Quit is chosen; setting doit to
     *        false keeps the application running
     * @param aboutAction runs for "About ..."
     * @param preferencesAction runs for "Preferences..."
     */
    public void hookApplicationMenu(Display display, Listener quitListener, Listener aboutAction, Listener preferencesAction) {
        Display.setAppName(appName);
        // The Close listener is added before the system-menu check, so quit handling is hooked on
        // every platform.
        display.addListener(SWT.Close, quitListener);

        Menu systemMenu = display.getSystemMenu();
        // getSystemMenu gives null where the platform has no application menu; then only the name
        // and the Close listener apply.
        if (systemMenu == null) {
            return;
        }
        for (MenuItem item : systemMenu.getItems()) {
            switch (item.getID()) {
                case SWT.ID_ABOUT -> {
                    item.setText("About " + appName);
                    item.addListener(SWT.Selection, aboutAction);
                }
                // Preferences keeps its system text and only gains a listener; items with any
                // other id are left untouched.
                case SWT.ID_PREFERENCES -> item.addListener(SWT.Selection, preferencesAction);
                case SWT.ID_QUIT -> item.setText("Quit " + appName);
                default -> {
                }
            }
        }
    }
}

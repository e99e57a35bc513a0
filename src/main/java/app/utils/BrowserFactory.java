/*
 * Creates SWT browsers with the Edge engine on Windows and the default engine elsewhere, and logs
 * a failure before passing it on.
 */
package app.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

/**
 * Creates the embedded browsers of the program's web pages (Quickstart, tutorials): Edge on
 * Windows, the platform's default engine elsewhere.
 */
public final class BrowserFactory {

    private BrowserFactory() {
    }

    /**
     * @throws SWTError when the platform has no browser engine (e.g. WebKitGTK is not installed)
     */
    public static Browser create(Composite parent) {
        int style = Platform.isWindows() ? SWT.EDGE : SWT.NONE;
        try {
            return new Browser(parent, style);
        } catch (SWTError e) {
            Logger.error(e, "No browser engine is available for the embedded pages");
            // Rethrown after logging, so the caller decides what to do; nothing is returned on
            // failure.
            throw e;
        }
    }
}

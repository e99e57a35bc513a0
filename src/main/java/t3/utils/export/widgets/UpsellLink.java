/*
 * Shows an "Upgrade to <benefit>" link that starts licence activation through AppRuntime and then
 * runs a callback so the page can refresh for the new licence.
 */
package t3.utils.export.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

import app.utils.AppRuntime;

/**
 * "Upgrade to ..." link: starts the licence activation and, when it ends, lets the page show what
 * the new licence allows.
 */
public class UpsellLink extends Composite {

    public UpsellLink(Composite parent, String benefit, Runnable onLicenseChanged) {
        super(parent, SWT.NONE);
        setLayout(new org.eclipse.swt.layout.GridLayout());
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Link link = new Link(this, SWT.NONE);
        link.setText("<a>Upgrade</a> to " + benefit);
        link.addListener(SWT.Selection, e -> {
            AppRuntime.activateLicense();
            // The callback runs after activateLicense returns, and only if this widget is not
            // disposed by then; a null callback is allowed.
            if (onLicenseChanged != null && !isDisposed()) {
                onLicenseChanged.run();
            }
        });
    }
}

/*
 * Lays out the free-trial-expired message as two link lines, with a spacer between them, in a
 * container of fixed width. Only the second line holds an anchor, and its selection is handed to a
 * FreeTrialLinkListener.
 */
package t3.common.licensing.importdialog.errors;

import static t3.utils.swt.GridDataBuilder.newGridData;
import static t3.utils.swt.GridLayoutBuilder.newCompactLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import app.utils.AppRuntime;

/**
 * Tells the user that the free trial has ended; its link opens the free-trial page.
 */
public class FreeTrialExpiredDialog extends LicenseMessageDialog {

    public FreeTrialExpiredDialog(Shell parentShell) {
        super(parentShell, "Free trial expired");
    }

    @Override
    protected Control createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(newCompactLayout().build());
        // The width hint of 500 fixes the content width, while SWT.DEFAULT lets the height follow
        // the lines.
        container.setLayoutData(newGridData().hint(500, SWT.DEFAULT).build());

        addLink(container, "Your free trial of " + AppRuntime.getDisplayName() + " has ended.");

        addSpacer(container, 10);

        Link link = addLink(container, "To go on using all features, please <a>see your options</a>.");
        // Only this line gets a listener, because the first line's text contains no <a> anchor.
        link.addSelectionListener(new FreeTrialLinkListener(this));
        return container;
    }
}

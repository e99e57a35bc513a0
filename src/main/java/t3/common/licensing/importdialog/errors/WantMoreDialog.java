/*
 * Builds the "Want more?" content: three link lines in a 500-pixel-wide container, separated by
 * 10-pixel spacers. The last line carries anchors for the free-trial and purchase pages.
 */
package t3.common.licensing.importdialog.errors;

import static t3.utils.swt.GridDataBuilder.newGridData;
import static t3.utils.swt.GridLayoutBuilder.newCompactLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.utils.AppConfig;
import app.utils.AppRuntime;

/**
 * Opened by the "Want more?" button of the free edition's toolbar: tells what the paid editions
 * add and links to the trial and purchase pages.
 */
public class WantMoreDialog extends LicenseMessageDialog {

    public WantMoreDialog(Shell parentShell) {
        super(parentShell, "Want more?");
    }

    @Override
    protected Control createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(newCompactLayout().build());
        container.setLayoutData(newGridData().hint(500, SWT.DEFAULT).build());

        // The product name is read from AppRuntime each time the control is built.
        addLink(container, "You are using " + AppRuntime.getDisplayName() + ".");

        addSpacer(container, 10);

        addLink(container, "The other editions add SQL queries, import and export, data compare and sync, "
                + "schema analysis, data masking, SQL migration, tasks and more.");

        addSpacer(container, 10);

        // Both anchors come from AppConfig's toLink, and unlike FreeTrialExpiredDialog no
        // selection listener is added here.
        addLink(container, "Try them with a " + AppConfig.freeTrialLinks.toLink("free trial") + " or "
                + AppConfig.purchaseUrl.toLink("buy a license") + ".");

        return container;
    }
}

/*
 * Tells a user who is listed on a licence but has no seat assigned that they need the licence's
 * 'User' role. It links to the licence manager and says they keep access to the free features
 * meanwhile. The body is built from LicenseMessageDialog's link and spacer helpers.
 */
package t3.common.licensing.importdialog.errors;

import static t3.utils.swt.GridDataBuilder.newGridData;
import static t3.utils.swt.GridLayoutBuilder.newCompactLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.utils.AppConfig;

public class NoSeatDialog extends LicenseMessageDialog {

    private String email;

    public NoSeatDialog(Shell parentShell, String title) {
        super(parentShell, title);
    }

    /**
     * Stores the address in a field; createControl builds its text without reading it.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    protected Control createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(newCompactLayout().build());
        // Same 500-wide hint as the other licence messages, so the text wraps at that width.
        container.setLayoutData(newGridData().hint(500, SWT.DEFAULT).build());

        addLink(container, "You are listed as a user of this license, but have no seat assigned.");

        addSpacer(container, 10);

        addLink(container, "This is probably because you're the owner of this license and are not assigned to the 'User' role. " +
                "You need the 'User' role in order to use Studio 3T with this license.");

        addSpacer(container, 10);

        // toLink turns the licence manager address into an anchor inside the wrapping link text.
        addLink(container, "You can manage your license through our " + AppConfig.licenseManagerLink.toLink("License Manager") + ".");

        addSpacer(container, 10);

        addLink(container, "Until then, you will have access to all Studio 3T Free features.");

        return container;
    }
}

/*
 * Explains, in a message dialog, that the local licence could not be refreshed from the licence
 * portal for some time, and lists likely network causes. The body is a fixed sequence of wrapping
 * links, spacers and a bullet list built with the helpers from LicenseMessageDialog. The only
 * clickable target is the support link.
 */
package t3.common.licensing.importdialog.errors;

import static t3.utils.swt.GridDataBuilder.newGridData;
import static t3.utils.swt.GridLayoutBuilder.newCompactLayout;

import com.google.common.collect.Lists;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import app.utils.AppConfig;
import app.utils.gui.BulletEntry;
import app.utils.gui.BulletLists;
import app.utils.gui.TextBullet;

public class ConnectivityWarningDialog extends LicenseMessageDialog {

    public ConnectivityWarningDialog(Shell parentShell, String title) {
        super(parentShell, title);
    }

    @Override
    protected Control createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(newCompactLayout().build());
        // A width hint of 500 makes the wrapping links break at that width rather than stretching
        // to one long line.
        container.setLayoutData(newGridData().hint(500, SWT.DEFAULT).build());

        addLink(container, "Studio 3T needs to keep your local license key up to date " +
                "by periodically contacting the license portal where your license information is centrally stored. " +
                "In this way Studio 3T can seamlessly pick up changes such as upgrades or extensions to your license, " +
                "but also ensure that your license hasn't been revoked or your seat assigned to someone else.");

        addSpacer(container, 10);

        Link errorMessageNotSent = addLink(container, "You're seeing this message because " +
                "it hasn't been possible to update the local license information for some time now.");
        // Bolds the sentence that says why the dialog appeared, using the bold variant of JFace's
        // default font.
        errorMessageNotSent.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));

        addSpacer(container, 10);

        addLink(container, "The most likely causes of this issue are:");

        addSpacer(container, 5);

        // The first entry is cast to BulletEntry so that the list's element type is BulletEntry
        // rather than TextBullet.
        BulletLists.addItems(container, Lists.newArrayList(
                (BulletEntry) new TextBullet("This machine cannot reach the Internet."),
                new TextBullet("A firewall, proxy or other entity is blocking communication with the license manager."))
        );

        addSpacer(container, 10);

        // The text refers to a "Refresh license info" action by name; this dialog has only an OK
        // button.
        addLink(container, "Please make sure that you have a working connection to the Internet and then press " +
                "\"Refresh license info\". If that doesn't solve your issue, you can " + AppConfig.licenseManagerLinks
                .withSection("license-manager")
                .withPage("dialog")
                .withCampaign("expired-usage-token").toLink("reach our support team") + ".");

        addSpacer(container, 10);

        addLink(container, "Note that an uninterrupted connection is not required for working with Studio 3T. " +
                "However, occasional connectivity is necessary so that your license can be kept up to date.");

        return container;
    }
}

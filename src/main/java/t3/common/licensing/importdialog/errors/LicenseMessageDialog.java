/*
 * Base for the licence message dialogs: a modal, resizable window with the parent's icons, a fixed
 * title and a single focused OK button. Subclasses supply only the body through createControl and
 * build it with addLink and addSpacer.
 */
package t3.common.licensing.importdialog.errors;

import static t3.utils.swt.GridDataBuilder.newGridData;
import static t3.utils.swt.GridDataBuilder.newPlainGridData;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.swt.SwtUtils;

public abstract class LicenseMessageDialog extends AbstractDialog {

    private final String title;

    public LicenseMessageDialog(Shell parentShell, String title) {
        // The false argument is passed to AbstractDialog, whose meaning is defined there.
        super(parentShell, false);
        setBlockOnOpen(true);
        setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL);
        this.title = title;
    }

    @Override
    public void create() {
        super.create();
        // The onCreated hook runs after the widgets exist. The minimum size is then fixed at the
        // laid-out size, so the window can grow but not shrink.
        onCreated();
        getShell().setMinimumSize(getShell().getSize());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The parent shell may be null; icons are copied only when both the parent and its images
        // exist.
        Shell parentShell = getParentShell();
        if (null != parentShell) {
            Image[] images = parentShell.getImages();
            if (null != images)
                getShell().setImages(images);
        }

        getShell().setText(title);

        Composite composite = (Composite) super.createDialogArea(parent);
        // The subclass body is built inside the standard dialog-area composite.
        return createControl(composite);
    }

    protected Point getInitialSize() {
        return new Point(500, 300);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the only button and the default; it takes focus so Enter dismisses the dialog.
        Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        okButton.setFocus();
    }

    protected abstract Control createControl(Composite parent);

    protected final void addSpacer(Composite parent, int height) {
        // An empty composite with a 1×height size hint, used as a vertical gap of that height.
        new Composite(parent, SWT.NONE).setLayoutData(newPlainGridData().hint(1, height).build());
    }

    protected final Link addLink(Composite parent, String text) {
        // Wrapping link filling the row's width; SwtUtils.styleLink is applied to every link.
        Link link = new Link(parent, SWT.WRAP);
        link.setLayoutData(newGridData().fill(true, false).build());
        link.setText(text);
        SwtUtils.styleLink(link);
        return link;
    }
}

/*
 * A non-blocking message dialog whose body is a wrapping label above an indeterminate progress
 * bar. It is tied to an owning control, and disposing that control closes it.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.CustomMessageDialog;

/**
 * A message dialog with a busy bar shown while a background job of the owning control runs; it
 * does not block when opened and closes with its owner.
 */
class ProgressDialog extends CustomMessageDialog {

    ProgressDialog(final Control owner, final Shell parentShell, final String title, final Image image,
            final String message, final int kind, final String[] buttonLabels, final int defaultIndex) {
        // The function passed here builds the body: the message in a label that fills the width,
        // with null shown as empty text, and a bar that moves without a known amount.
        super(parentShell, title, image, message, kind, buttonLabels, defaultIndex, parent -> {
            Composite area = new Composite(parent, SWT.NONE);
            area.setLayout(new GridLayout(1, false));
            Label label = new Label(area, SWT.WRAP);
            label.setText(message == null ? "" : message);
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            ProgressBar bar = new ProgressBar(area, SWT.HORIZONTAL | SWT.INDETERMINATE);
            bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            return area;
        });
        // open returns at once, so the caller can go on with the background work and close the
        // dialog when it ends.
        setBlockOnOpen(false);
        owner.addDisposeListener(e -> close());
    }
}

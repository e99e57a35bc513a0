/*
 * Overlay shell that runs its clickAction on any mouse press and takes a target rectangle as its
 * bounds. For Anchor.NONE it collapses to zero size at the origin.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

import app.utils.Platform;

public class TutorialPopup extends OverlayWindowBase {

	protected TutorialPopup(Shell parent, final Runnable clickAction) {
		super(parent, 0, 0);

		setShellStyle(24);
		this.clickAction = clickAction;
	}

	@Override
	protected void configureShell(Shell shell) {
		// SWT alpha runs from 0 to 255, so both values make the shell almost fully transparent.
		shell.setAlpha(Platform.isWindows() ? 0x01 : 0x0d);
		shell.addMouseListener(new ClickListener(this));
	}

	// package protected
	final Runnable clickAction;

	public void positionAt(final Rectangle r, Anchor anchor) {
		if (anchor == Anchor.NONE) {
			setBounds(0, 0, 0, 0);
			return;
		}
		this.setBounds(r);
	}
}

/*
 * Runs the popup's close action when a mouse release lands on the close icon. The x comes from the
 * title bar's last paint, and the y is the scaled offset of 10 used to draw it.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import t3.utils.swt.SwtUtils;

class CloseMouseListener extends MouseAdapter {

	final FeatureTourPopup dialog;
	
	CloseMouseListener(FeatureTourPopup dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void mouseUp(MouseEvent e) {
		final int closeY = SwtUtils.scaleY(10);
		if (e.x >= dialog.closeX && e.x <= dialog.closeX + FeatureTourPopup.closeWidth && e.y >= closeY && e.y <= closeY + FeatureTourPopup.closeHeight) {
			dialog.closeAction.run();
		}
	}
	
}

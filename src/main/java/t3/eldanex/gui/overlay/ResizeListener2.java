/*
 * Recomputes the popup's shell height through resizeShell whenever the control it watches, the
 * title label, changes size.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class ResizeListener2 extends ControlAdapter {

	final FeatureTourPopup dialog;
	
	ResizeListener2(FeatureTourPopup dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void controlResized(ControlEvent e) {
		dialog.resizeShell();
	}

}

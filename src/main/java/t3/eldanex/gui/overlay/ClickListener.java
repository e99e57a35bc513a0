/*
 * Runs the owner's clickAction on every mouse-button press, reading the field at press time.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class ClickListener extends MouseAdapter {

	final TutorialPopup owner;

	ClickListener(TutorialPopup owner) {
		this.owner = owner;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		owner.clickAction.run();
	}
}

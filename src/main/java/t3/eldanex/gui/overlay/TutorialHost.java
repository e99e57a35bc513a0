/*
 * Plain Composite subclass; package-private constructor, adds no behavior.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.widgets.Composite;

public class TutorialHost extends Composite {

	TutorialHost(final Composite parent, final int style) {
		super(parent, style);
	}
}

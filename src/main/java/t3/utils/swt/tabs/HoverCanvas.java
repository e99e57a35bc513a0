/*
 * Creates the selection listener for a given tab strip control, and can be written as a lambda.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;

/** Makes the selection listener a {@link TabHost} adds to one of its tab strips. */
@FunctionalInterface
public interface HoverCanvas
{
	SelectionListener create(Control tabStrip);
}

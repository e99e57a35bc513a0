/*
 * Creates the focus listener for a given tab content control, and can be written as a lambda.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Control;

/** Makes the focus listener a {@link TabHost} adds to one of its tab contents. */
@FunctionalInterface
public interface FocusListenerFactory
{
	FocusListener create(Control tabContent);
}

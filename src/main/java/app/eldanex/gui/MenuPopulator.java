/*
 * Callback that fills the SWT Menu it is given with entries.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Menu;

public interface MenuPopulator {

  void populate(Menu menu);
}

/*
 * Has a single method, so a lambda can fill the given SWT menu.
 */
package app.utils.docsview;

import org.eclipse.swt.widgets.Menu;

/**
 * Fills the context menu of a documents view when it is about to show.
 */
public interface DocsMenuListener {

  void fillContextMenu(Menu menu);
}

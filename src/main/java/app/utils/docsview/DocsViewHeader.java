/*
 * Builds a right-aligned one-button tool bar inside a header composite. Pressing the cog button
 * goes to a ViewMenuListener that holds this header and the options menu. The package-private
 * reloadView runs the caller's reload action.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * A header row above a documents view with a "view options" button that opens a menu below it.
 */
public class DocsViewHeader extends Composite {

  final Composite toolbarComposite;
  final ToolBar viewOptionsToolBar;
  private final Runnable onReload;

  /**
   * @param optionsMenu the view options menu
   * @param onReload    brings the view up to date before the menu opens
   */
  public DocsViewHeader(Composite parent, Menu optionsMenu, Runnable onReload) {
    super(parent, SWT.NONE);
    this.onReload = onReload;
    setLayout(new GridLayout(1, false));
    toolbarComposite = new Composite(this, SWT.NONE);
    toolbarComposite.setLayout(new GridLayout(1, false));
    // END alignment with horizontal grab pushes the button to the right edge of the header row.
    toolbarComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
    viewOptionsToolBar = new ToolBar(toolbarComposite, SWT.FLAT);
    ToolItem options = new ToolItem(viewOptionsToolBar, SWT.PUSH);
    options.setImage(IconRegistry.get(IconKey.CogWheel));
    options.setToolTipText("View options");
    options.addSelectionListener(new ViewMenuListener(this, optionsMenu));
  }

  /** Brings the view up to date before the options menu opens. */
  void reloadView() {
    // The constructor does not check onReload, so it must be non-null for this call to succeed.
    onReload.run();
  }
}

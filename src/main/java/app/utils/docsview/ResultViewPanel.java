/*
 * Composite that keeps a panel's Settings and its DocsViewPanel together and routes view-option
 * toggles to them. bindToggle hands each toggle a SelectionToggleListener built from this panel
 * and the option.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.utils.gui.AcceleratorWidget;

/**
 * A result panel around a documents view, with options that switch view settings on for the
 * tree and table views it has.
 */
public class ResultViewPanel extends Composite {

  /** Which views the panel has. */
  public record Settings(boolean treeView, boolean tableView) {

    /**
     * Returns the same value as the treeView() accessor the record generates.
     */
    public boolean hasTreeView() {
      return treeView;
    }

    public boolean hasTableView() {
      return tableView;
    }
  }

  /**
   * Package-visible and final, so it is fixed for the life of the panel.
   */
  final Settings settings;
  private final DocsViewPanel views;

  public ResultViewPanel(Composite parent, Settings settings, DocsViewPanel views) {
    super(parent, SWT.NONE);
    this.settings = settings;
    this.views = views;
  }

  public DocsViewPanel getViews() {
    return views;
  }

  /** Lets the toggle item apply the listener to the views whenever it is checked. */
  public void bindToggle(AcceleratorWidget toggle, ResultViewListener listener) {
    toggle.addSelectionListener(new SelectionToggleListener(this, listener));
  }
}

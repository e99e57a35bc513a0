/*
 * Lets a view option act on any EditableView, so one option works for the tree and table views
 * alike.
 */
package app.utils.docsview;

import app.utils.gui.EditableView;

/**
 * Applied to the tree and table views of a result panel when a view option is switched on.
 */
@FunctionalInterface
public interface ResultViewListener {

  void applyTo(EditableView view);
}

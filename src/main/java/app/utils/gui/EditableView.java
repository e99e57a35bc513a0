/*
 * Lets tree, table and text views share editing controls. Every method has a default, so an
 * implementation overrides only what it supports.
 */
package app.utils.gui;

import org.eclipse.swt.widgets.Menu;

/**
 * A view of documents that may allow editing in place (tree, table or JSON text).
 */
public interface EditableView {

	/** True when the view's data may not be changed at all. */
	default boolean isReadOnly() {
		// isModifiable and isEditable both derive from this by default, so overriding only
		// isReadOnly to return true makes all three report that no editing is allowed.
		return false;
	}

	/** True when the view's data may be changed now. */
	default boolean isModifiable() {
		return !isReadOnly();
	}

	/** Whether in-place editing is turned on. */
	default boolean isEditable() {
		return isModifiable();
	}

	/** Turns in-place editing on or off. */
	default void setEditable(boolean editable) {
	}

	/** Ends an edit in progress, keeping its value. */
	default void finishEditing() {
	}

	/** Adds the view's own items to a context menu. */
	default void populateMenu(Menu menu) {
	}
}

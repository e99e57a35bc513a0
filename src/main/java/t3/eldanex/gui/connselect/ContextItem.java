/*
 * Extends CollectionPicker so the picker also holds the ConnectionSelectionDialog it belongs to.
 * Every other constructor argument goes unchanged to the superclass, and the dialog is stored once
 * the superclass constructor has returned.
 */
package t3.eldanex.gui.connselect;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.CollectionPicker;
import app.utils.connman.Connection;

/**
 * The connection and database picker of the IntelliShell script dialog: a collection picker that
 * knows the dialog it sits in.
 */
class ContextItem extends CollectionPicker {
    final ConnectionSelectionDialog dialog;

    ContextItem(ConnectionSelectionDialog dialog, Composite parent, boolean multi, int style,
            Consumer<IStructuredSelection> selectionListener, Connection initialConnection) {
        super(parent, multi, style, selectionListener, initialConnection);
        this.dialog = dialog;
    }
}

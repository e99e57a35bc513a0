/*
 * Subclasses ConnectionSelector only to keep a reference to the dialog it belongs to; all
 * construction arguments go straight to the superclass.
 */
package t3.utils.export.importer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

import t3.utils.export.connection.ConnectionCallbacks;
import t3.utils.export.connection.ConnectionSelector;

/**
 * The connection line of the collection selection dialog.
 */
class ConnectionSelectorField extends ConnectionSelector {

    final CollectionSelectionDialog dialog;

    ConnectionSelectorField(CollectionSelectionDialog dialog, Composite parent, ConnectionCallbacks callbacks,
            String hint, Image image) {
        super(parent, callbacks, hint, image);
        // The owning dialog is stored after the superclass constructor has run.
        this.dialog = dialog;
    }
}

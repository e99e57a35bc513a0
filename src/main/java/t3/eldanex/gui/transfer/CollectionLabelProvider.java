/*
 * Supplies the column text for a JFace viewer: a FieldNode element shows its name, and any other
 * element shows an empty string.
 */
package t3.eldanex.gui.transfer;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.utils.document.FieldNode;

class CollectionLabelProvider extends ColumnLabelProvider {
    final TransferWizard owner;

    CollectionLabelProvider(TransferWizard owner) {
        this.owner = owner;
    }

    @Override
    public String getText(final Object element) {
        if (element instanceof FieldNode node) {
            return node.getName();
        } else {
            return "";
        }
    }
}

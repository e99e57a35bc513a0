/*
 * Gives the index-type column its text. A field node shows the description of the index type
 * resolved from its value and the editor's server version. Any other element, or a value with no
 * matching type, shows an empty string.
 */
package eldanex.gui.indexoptions;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.eldanex.gui.index.support.IndexType;
import app.utils.document.FieldNode;

class IndexTypeLabelProvider extends ColumnLabelProvider {

    final IndexEditorModel model;
    final IndexFieldsOptions controller;

    IndexTypeLabelProvider(IndexFieldsOptions controller, IndexEditorModel model) {
        this.controller = controller;
        this.model = model;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof FieldNode) {
            final FieldNode fn = (FieldNode) element;

            final IndexType type = IndexType.fromValue(fn.getValue(), model.getServerConnection());

            return type == null ? "" : type.getDescription();
        }
        return "";
    }
}

/*
 * Maps each import node's source type onto the tree's check box state: any type other than
 * ColumnType.FALSE shows as checked, and MIDDLE also shows the box grayed, giving a partial state.
 */
package t3.utils.export.importer;

import org.eclipse.jface.viewers.ICheckStateProvider;

import app.utils.ColumnType;

class CollectionCheckStateProvider implements ICheckStateProvider {
    
    final BsonFolderImportTab owner;

    CollectionCheckStateProvider(BsonFolderImportTab owner) {
        this.owner = owner;
    }

    @Override
    public boolean isChecked(Object element) {
        return !((ImportNode) element).getSourceType().equals(ColumnType.FALSE);
    }

    @Override
    public boolean isGrayed(Object element) {
        ImportNode item = (ImportNode) element;
        return (item.getSourceType().equals(ColumnType.MIDDLE));
    }
}

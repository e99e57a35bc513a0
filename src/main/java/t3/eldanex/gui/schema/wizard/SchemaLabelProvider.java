/*
 * Labels SchemaEntry rows as "None" when the entry has no account, and as user@host otherwise.
 */
package t3.eldanex.gui.schema.wizard;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.eldanex.gui.schema.SchemaEntry;

class SchemaLabelProvider extends ColumnLabelProvider {
    final TreeSectionBuilder owner;

    SchemaLabelProvider(TreeSectionBuilder owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        // The cast expects every element to be a SchemaEntry; any other type throws
        // ClassCastException.
        SchemaEntry entry = (SchemaEntry) element;
        if (entry.getAccount() == null) {
            return "None";
        } else {
            return entry.getUserName() + "@" + entry.getHostName();
        }
    }
}

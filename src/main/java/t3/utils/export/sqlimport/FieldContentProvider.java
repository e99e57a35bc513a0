/*
 * Returns a TableSchema's fields as the viewer's rows, and no rows for any other input, including
 * null.
 */
package t3.utils.export.sqlimport;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Gives the rows of the SQL import's column table.
 */
class FieldContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(Object input) {
        return input instanceof TableSchema schema ? schema.getFields().toArray() : new Object[0];
    }
}

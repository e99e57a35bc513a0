/*
 * Turns the viewer's input into table rows.
 */
package t3.utils.export.importer;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Gives the rows of the JSON import table: the entries of the source list.
 */
class JsonImportContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(Object input) {
        // A null or non-list input yields no rows rather than an error.
        return input instanceof List<?> list ? list.toArray() : new Object[0];
    }
}

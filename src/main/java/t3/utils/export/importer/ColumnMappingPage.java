/*
 * Keeps the user's column renames for a mapping page and leaves drawing and state updates to
 * subclasses.
 */
package t3.utils.export.importer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * A page that maps the columns of an import source to document fields: renames are recorded here,
 * the page redraws its table and updates its state after each edit.
 */
abstract class ColumnMappingPage {

    /**
     * Holds only columns whose field name differs from the source name; a column absent from the
     * map keeps its source name.
     */
    private final Map<String, String> renamed = new LinkedHashMap<>();

    abstract Shell getShell();

    /** Redraws the column table. */
    abstract void refreshTable();

    /** Updates what depends on the mapping (preview, buttons). */
    abstract void updateState();

    /** The selection of columns changed. */
    abstract void onSelectionChanged();

    /** Records that the source column is written under a new field name. */
    void renameField(String sourceField, String fieldName) {
        // Renaming a column back to its own name deletes the entry; for example, renaming "id" to
        // "key" and then back to "id" leaves the map empty.
        if (sourceField.equals(fieldName)) {
            renamed.remove(sourceField);
        } else {
            renamed.put(sourceField, fieldName);
        }
    }

    /** The field name the source column is written as. */
    String fieldNameOf(String sourceField) {
        return renamed.getOrDefault(sourceField, sourceField);
    }
}

/*
 * Connects the table selector to the tab: the selector gets the tab's current SqlClient for
 * listing tables, and the picked or cleared table goes back to the tab.
 */
package t3.utils.export.sqlimport;

import t3.utils.export.widgets.TableSelector;
import t3.veltavio.client.SqlClient;

/**
 * The source table line of the SQL import: lists the tables of the open SQL connection and takes
 * the chosen one as the source.
 */
class TreeEditor implements TableSelector.Owner {

    final SqlImportTab tab;

    TreeEditor(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public SqlClient getConnection() {
        return tab.sqlConnection;
    }

    @Override
    public void tableSelected(String catalog, String schema, String table) {
        // Only picking a table marks the tab dirty here; tableCleared calls clearSource alone.
        tab.setSourceSelection(catalog, schema, table);
        tab.markDirty();
    }

    @Override
    public void tableCleared() {
        tab.clearSource();
    }
}

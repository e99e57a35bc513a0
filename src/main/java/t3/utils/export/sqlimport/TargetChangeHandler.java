/*
 * Reads the tab's targetConnection and importUnit to answer the target selector. It gives the
 * connection name, the database and the collection, a prompt while any of them is missing, and
 * whether the target is locked read-only.
 */
package t3.utils.export.sqlimport;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.export.ImportDescriptor;

/**
 * Describes the target collection of the SQL import for its selector line; a read-only target
 * connection is reported.
 */
class TargetChangeHandler implements ImportDescriptor {

    final SqlImportTab tab;

    TargetChangeHandler(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public String getConnectionName() {
        return tab.targetConnection == null ? null : tab.targetConnection.getConfig().getName();
    }

    @Override
    public String getDatabase() {
        return tab.importUnit.getTargetDatabase();
    }

    @Override
    public String getCollection() {
        return tab.importUnit.getTargetCollection();
    }

    @Override
    public String getMissingMessage() {
        // Null means the target is complete. Any missing part, for example a chosen connection
        // with no collection yet, gives the prompt.
        if (tab.targetConnection == null || getDatabase() == null || getCollection() == null) {
            return "Select target collection";
        }
        return null;
    }

    @Override
    public boolean isReadOnly() {
        // Read-only needs both the READ_ONLY_LOCK feature and a read-only connection config; with
        // no connection it is false.
        return tab.targetConnection != null && AppRuntime.hasFeature(Feature.READ_ONLY_LOCK)
                && tab.targetConnection.getConfig().isReadOnly();
    }
}

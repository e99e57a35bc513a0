/*
 * Adapts the collection import tab's target fields to ImportDescriptor, reading them on each call,
 * and adds a read-only check.
 */
package t3.utils.export.importer;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.export.ImportDescriptor;

/**
 * Describes the target chosen in the collection import tab for its selector line; a read-only
 * target connection is reported.
 */
class TargetSelectionAction implements ImportDescriptor {

    final CollectionImportTab tab;

    TargetSelectionAction(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public String getConnectionName() {
        return tab.targetConnection == null ? null : tab.targetConnection.getConfig().getName();
    }

    @Override
    public String getDatabase() {
        return tab.targetDatabase;
    }

    @Override
    public String getCollection() {
        return tab.targetCollection;
    }

    @Override
    public String getMissingMessage() {
        // A missing connection, database or collection gives the prompt; null means the target is
        // complete.
        if (tab.targetConnection == null || tab.targetDatabase == null || tab.targetCollection == null) {
            return "Select target collection";
        }
        return null;
    }

    @Override
    public boolean isReadOnly() {
        // True only when a target connection is chosen, the read-only lock feature is on, and that
        // connection's config is marked read-only. With the feature off, a read-only connection is
        // not reported.
        return tab.targetConnection != null && AppRuntime.hasFeature(Feature.READ_ONLY_LOCK)
                && tab.targetConnection.getConfig().isReadOnly();
    }
}

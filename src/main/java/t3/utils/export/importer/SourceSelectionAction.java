/*
 * Adapts the collection import tab's source fields to ImportDescriptor. The fields are read on
 * each call, so it always reflects the tab's current choice.
 */
package t3.utils.export.importer;

import t3.utils.export.ImportDescriptor;

/**
 * Describes the source chosen in the collection import tab for its selector line.
 */
class SourceSelectionAction implements ImportDescriptor {

    final CollectionImportTab tab;

    SourceSelectionAction(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public String getConnectionName() {
        // Null until a source connection is chosen.
        return tab.sourceConnection == null ? null : tab.sourceConnection.getConfig().getName();
    }

    @Override
    public String getDatabase() {
        return tab.sourceDatabase;
    }

    @Override
    public String getCollection() {
        return tab.sourceCollection;
    }

    @Override
    public String getMissingMessage() {
        // A missing connection, database or collection gives the prompt; null means the source is
        // complete.
        if (tab.sourceConnection == null || tab.sourceDatabase == null || tab.sourceCollection == null) {
            return "Select source collection";
        }
        return null;
    }
}

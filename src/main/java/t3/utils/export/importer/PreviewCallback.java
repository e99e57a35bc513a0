/*
 * Completion callback of a preview run. It is called with null on success or with the failure; it
 * clears the busy mark and then shows either the collector's documents or the error.
 */
package t3.utils.export.importer;

import java.util.function.Consumer;

import t3.utils.transfer.pipeline.sink.SampleCollector;

/**
 * Shows the documents of a collection import's preview run in the tab's preview table.
 */
class PreviewCallback implements Consumer<Throwable> {

    final CollectionImportTab tab;
    final SampleCollector collector;

    PreviewCallback(CollectionImportTab tab, SampleCollector collector) {
        this.tab = tab;
        this.collector = collector;
    }

    @Override
    public void accept(Throwable error) {
        // The run may end after the tab or its table is disposed; touching them then would throw,
        // so the result is dropped.
        if (tab.isDisposed() || tab.previewTable.isDisposed()) {
            return;
        }
        tab.previewTable.setBusy(false);
        if (error != null) {
            // Falls back to the throwable's toString when it has no message.
            tab.previewTable.showError(error.getMessage() != null ? error.getMessage() : error.toString());
        } else {
            tab.previewTable.setDocuments(collector.getDocuments());
        }
    }
}

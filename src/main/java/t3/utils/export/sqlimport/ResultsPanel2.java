/*
 * Completion callback of a preview run. It receives the failure, or null on success, and puts
 * either the error text or the JSON of the CopyMode output into the tab's preview pane.
 */
package t3.utils.export.sqlimport;

import java.util.function.Consumer;

import t3.utils.convert.document.mode.CopyMode;

/**
 * Shows the documents of a SQL import preview run in the tab's preview pane.
 */
class ResultsPanel2 implements Consumer<Throwable> {

    final SqlImportTab tab;
    final CopyMode output;

    ResultsPanel2(SqlImportTab tab, CopyMode output) {
        this.tab = tab;
        this.output = output;
    }

    @Override
    public void accept(Throwable error) {
        // Once the tab or its pane is disposed, the result is dropped, because SWT widgets throw
        // when used after disposal.
        if (tab.isDisposed() || tab.previewPane.isDisposed()) {
            return;
        }
        if (error != null) {
            // An exception without a message falls back to toString, which gives at least its
            // class name.
            tab.previewPane.showError(error.getMessage() != null ? error.getMessage() : error.toString());
        } else {
            tab.previewPane.setText(output.toJson());
        }
    }
}

/*
 * Completion callback of one source's preview run, told which row index the run was started for.
 * Null means success, and the output's text is shown; anything else is shown as an error.
 */
package t3.utils.export.importer;

import java.util.List;
import java.util.function.Consumer;

import t3.utils.data.preview.output.JsonOutput;

/**
 * Shows the result of a JSON source's preview run in the tab's output preview, unless another
 * source has been selected meanwhile.
 */
class PreviewResultHandler implements Consumer<Throwable> {

    final JsonImportTab2 tab;
    final JsonOutput output;
    final JsonImportEntry entry;
    final int index;

    PreviewResultHandler(JsonImportTab2 tab, JsonOutput output, JsonImportEntry entry, int index) {
        this.tab = tab;
        this.output = output;
        this.entry = entry;
        this.index = index;
    }

    @Override
    public void accept(Throwable error) {
        // The result is dropped when the tab or its preview was disposed before the run ended.
        if (tab.isDisposed() || tab.outputPreview.isDisposed()) {
            return;
        }
        // The result is shown only if exactly that one row is still selected. For example, a run
        // started for row 2 is ignored when rows 2 and 3, or only row 1, are selected.
        List selected = tab.sourceTable.getSelectedIndices();
        if (selected.size() != 1 || ((Integer) selected.get(0)) != index) {
            return;
        }
        if (error != null) {
            // Falls back to the throwable's toString when it has no message.
            tab.outputPreview.showError(error.getMessage() != null ? error.getMessage() : error.toString());
        } else {
            tab.outputPreview.setText(output.getText());
        }
    }
}

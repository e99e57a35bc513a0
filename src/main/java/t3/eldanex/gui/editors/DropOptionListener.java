/*
 * Reacts to drop-selection events for a table editor page. Clearing clears the editor's selection
 * and setting marks the editor dirty, and both then refresh the page's editor.
 */
package t3.eldanex.gui.editors;

import t3.utils.export.options.DropSelectionListener;

/**
 * Listener for the drop option.
 */
class DropOptionListener implements DropSelectionListener {
    final EditorContext context;
    final TableEditorPage page;

    DropOptionListener(TableEditorPage page, EditorContext context) {
        this.page = page;
        this.context = context;
    }

    @Override
    public void onCleared() {
        page.editor.clearSelection();
        page.refreshEditor();
    }

    @Override
    public void onSet() {
        page.editor.setDirty(true);
        page.refreshEditor();
    }
}

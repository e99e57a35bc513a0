/*
 * On selection, commits the combo cell editor's value and then deactivates the editor; the value
 * is applied first, while the editor is still active.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditorApplyListener extends SelectionAdapter {

    final ConnectionComboCellEditor editor;

    EditorApplyListener(ConnectionComboCellEditor editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        editor.fireApplyEditorValue();
        editor.deactivate();
    }

}

/*
 * Turns the mode combo's text into an InsertionMode by matching each mode's long description; if
 * no mode matches, the dialog keeps its current mode.
 */
package t3.utils.export.importer;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.InsertionMode;

class InsertionModeSelectionListener extends SelectionAdapter {

    final ImportDialog editor;

    InsertionModeSelectionListener(ImportDialog editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        String name = editor.modeCombo.getText();
        InsertionMode mode = Arrays.stream(InsertionMode.values())
                                   .filter(m -> m.toLongDescription().equals(name)).findFirst().orElse(null);
        if (mode != null) {
            editor.insertionMode = mode;
        }
        // The dialog is marked dirty even when the text matched no mode.
        editor.markDirty();
    }
}

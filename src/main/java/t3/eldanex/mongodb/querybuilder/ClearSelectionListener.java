/*
 * Menu selection handler that resets the editor's value to the default that defaultValues gives
 * for its current type, keeping the type.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The type menu's clear item: the value goes back to the default of its type, and the query
 * changes.
 */
class ClearSelectionListener extends SelectionAdapter {

    final DataTypeEditor editor;
    final ConfigTreeView owner;

    ClearSelectionListener(DataTypeEditor editor, ConfigTreeView owner) {
        this.editor = editor;
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The type is read from the current holder before setValue, which may replace that holder.
        app.utils.document.FieldType type = editor.getValueHolder().getFieldType();
        editor.setValue(type, editor.defaultValues.defaultFor(type));
        editor.updateColors();
        editor.layout(true, true);
        editor.refreshDisplay();
        // Listeners are notified last, after the recolour and layout, so they read the reset
        // value.
        editor.listener.notifyChanged();
    }
}

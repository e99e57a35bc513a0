/*
 * Handles the apply tool button. It removes the selected entries through the controller and
 * disables the button. It then writes the controller's state into the model's definition model and
 * refreshes the field-name combo.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

class ApplyToolItemListener extends SelectionAdapter {

    final ToolItem toolItem;
    final IndexEditorModel model;
    final TextIndexOptions controller;

    ApplyToolItemListener(TextIndexOptions controller, ToolItem toolItem, IndexEditorModel model) {
        this.controller = controller;
        this.toolItem = toolItem;
        this.model = model;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        controller.removeSelected();
        this.toolItem.setEnabled(false);
        // This runs after the removal, so the removed entries are not part of what is written to
        // the definition model.
        controller.writeTo(this.model.getDefinitionModel());

        //retain selection
        final String currentText = controller.fieldNameCombo.getText();
        controller.refreshFieldNames();
        controller.fieldNameCombo.setText(currentText);
    }

}

package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.index.model.IndexDefinitionModel;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Sparse and partial are kept exclusive. Checking "Partial" while "Sparse" is checked reverts the
 * box and warns, and the model is left unchanged.
 */
class PartialSelectionListener extends SelectionAdapter {
   final IndexOptionsPanel panel;
   final Composite composite;
   final IndexDefinitionModel model;
   final PartialFilterSection section;

   PartialSelectionListener(PartialFilterSection section, IndexOptionsPanel panel, Composite composite, IndexDefinitionModel model) {
      this.section = section;
      this.panel = panel;
      this.composite = composite;
      this.model = model;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      boolean sparseOptionChecked = panel.getSparseButton().getSelection();
      if (sparseOptionChecked && section.partialCheckbox.getSelection()) {                  
         // setSelection fires no selection event, so this listener is not re-entered.
         section.partialCheckbox.setSelection(false);
         // parseFilter(false) turns invalid JSON into a null expression without a dialog.
         MessageDialogs.showWarningMessage(composite.getShell(), "Partial Index", 
                                                 "You also have the \"sparse index\" option selected." + 
                                                 "\n\nPlease note that you cannot combine sparse and partial indexes.");
      }
      else {
         // Update partial filter expression UI
         section.updateEnabled();

         // Must also do this when the "partial" checkbox is unchecked, because in this case the partial filter value must be omitted
         model.setPartialFilterExpression(section.partialCheckbox.getSelection() ? section.parseFilter(false) : null);
         
         // Tell editor model that the index has changed
         panel.getModel().fireIndexInfoChanged();
      }
   }
}

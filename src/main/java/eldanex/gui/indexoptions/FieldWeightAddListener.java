/*
 * Handles the add action for field weights: when a field name is entered, it reads an optional
 * weight, checks it, hands the name and weight to the owner and then refreshes the name list.
 */
package eldanex.gui.indexoptions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

class FieldWeightAddListener extends SelectionAdapter {
   final TextIndexOptions owner;

   FieldWeightAddListener(final TextIndexOptions owner) {
      this.owner = owner;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {          
      if (StringUtils.isNotBlank(owner.fieldNameCombo.getText())) {
         // Get weight
         int weight;
         try {
            // An empty or whitespace-only weight defaults to 1.
            if (StringUtils.isBlank(owner.weightText.getText()))
               weight = 1;
            else {
               weight = Integer.parseInt(owner.weightText.getText());
               // The accepted range is 1 to 99999; for example 0 or 100000 shows the warning and
               // nothing is added.
               if (weight <= 0 || weight >= 100000) {
                  MessageDialogs.showWarningMessage(owner.rootComposite.getShell(), "Invalid field weight", "The weight value must be an integer ranging from 1 to 99999.");
                  return;
               }
            }
         }
         catch (NumberFormatException nfe) {
            // Non-numeric text such as "abc", or a value beyond int range, lands here with the
            // same warning.
            MessageDialogs.showWarningMessage(owner.rootComposite.getShell(), "Invalid field weight", "The weight value must be an integer ranging from 1 to 99999.");
            return;
         }

         owner.addField(owner.fieldNameCombo.getText(), weight);
         owner.refreshFieldNames();
      }
   }
}

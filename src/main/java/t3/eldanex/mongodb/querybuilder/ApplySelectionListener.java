/*
 * On selection, applies the row editor's current choice to the value selector. It then updates the
 * row's enabled state and the parent view's inclusion, notifies listeners, and redraws the parent
 * view.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.mongodb.gui.querybuilder.model.ValueSelector;

class ApplySelectionListener extends SelectionAdapter {
  final ValueSelector valueSelector;
  final RowEditor rowEditor;

  ApplySelectionListener(RowEditor rowEditor, ValueSelector valueSelector) {
    this.rowEditor = rowEditor;
    this.valueSelector = valueSelector;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    valueSelector.applyChoice(rowEditor.choice.getSelection());
    rowEditor.updateEnabledState();
    rowEditor.parentView.updateInclusion();
    rowEditor.parentView.getCallbacks().notifyChanged();
    rowEditor.parentView.refreshDisplay();
  }
}

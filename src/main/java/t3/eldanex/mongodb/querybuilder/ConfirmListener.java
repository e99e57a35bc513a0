/*
 * On selection, recomputes the field row's enabled state first, then has the row's parent view
 * update its include state.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConfirmListener extends SelectionAdapter {
  final FieldRow editor;

  ConfirmListener(FieldRow editor) {
    this.editor = editor;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    editor.updateEnabledState();
    editor.parentView.updateIncludeState();
  }
}

/*
 * On selection, removes the field row from its parent view and then refreshes that view so that it
 * shows the removal.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveListener extends SelectionAdapter {
  final FieldRow editor;

  RemoveListener(FieldRow editor) {
    this.editor = editor;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    editor.parentView.removeItem(editor);
    editor.parentView.refresh();
  }
}

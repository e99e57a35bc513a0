/*
 * Menu item handler bound to one field type. Selecting it asks the editor to switch to that type,
 * which does nothing when the type is already active. It then refreshes the editor's display and
 * notifies the callbacks of a change.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.document.FieldType;

class TypeMenuItemListener extends SelectionAdapter {
  final FieldType fieldType;
  final QueryBuilderCallbacks callbacks;
  final DataTypeEditor editor;

  TypeMenuItemListener(DataTypeEditor editor, FieldType fieldType, QueryBuilderCallbacks callbacks) {
    this.editor = editor;
    this.fieldType = fieldType;
    this.callbacks = callbacks;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    editor.changeType(fieldType);
    editor.refreshDisplay();
    callbacks.notifyChanged();
  }
}

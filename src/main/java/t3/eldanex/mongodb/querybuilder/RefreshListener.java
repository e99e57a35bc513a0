/*
 * On selection, rebuilds the field row's model and lays out its tree container. It then refreshes
 * the parent view and finally asks the UI thread to run the row's layoutLater.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.SwtUtils;

class RefreshListener extends SelectionAdapter {
  final FieldRow editor;

  RefreshListener(FieldRow editor) {
    this.editor = editor;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    editor.rebuildModel();
    editor.treeContainer.layout(true);
    editor.parentView.refresh();
    SwtUtils.runOnUi(editor, () -> editor.layoutLater());
  }
}

/*
 * A double click where this listener is attached adds a field with an empty name to the panel's
 * sort container.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickEditor extends MouseAdapter {
  final QueryBuilderPanel editPanel;

  DoubleClickEditor(QueryBuilderPanel editPanel) {
    this.editPanel = editPanel;
  }

  @Override
  public void mouseDoubleClick(MouseEvent e) {
    editPanel.sortContainer.addField("");
  }
}

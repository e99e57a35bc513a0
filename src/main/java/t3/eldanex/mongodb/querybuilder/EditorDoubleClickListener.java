/*
 * Adds an empty-named field to the given sort container on double click; the panel reference is
 * stored, but the handler uses only the container.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class EditorDoubleClickListener extends MouseAdapter {
  final SortContainer sortContainer;
  final QueryBuilderPanel parentPanel;

  EditorDoubleClickListener(QueryBuilderPanel sortEditor, SortContainer c) {
    this.parentPanel = sortEditor;
    this.sortContainer = c;
  }

  @Override
  public void mouseDoubleClick(MouseEvent e) {
    sortContainer.addField("");
  }
}

/*
 * Column label provider whose update does nothing, so the cells of its column get no text or image
 * from it.
 */
package t3.eldanex.gui.connselect;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

class EmptyCellLabelProvider extends CellLabelProvider {
  EmptyCellLabelProvider(HistoryItem owner) {
    this.owner = owner;
  }

  final HistoryItem owner;

  @Override
  public void update(ViewerCell cell) {
    return;
  }

}

/*
 * Labels the index column of the unit table: a UnitEntry row shows its index as text, and any
 * other UnitRow shows no text because getText returns null.
 */
package t3.eldanex.gui.connselect.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.connselect.model.UnitEntry;
import t3.eldanex.gui.connselect.model.UnitRow;

public class UnitIndexLabelProvider extends ColumnLabelProvider {

  public String getText(Object element) {
    UnitRow ur = (UnitRow) element;
    String ret = null;
    if (ur instanceof UnitEntry) {
      ret = Integer.toString(((UnitEntry) ur).getIndex());
    }
    return ret;
  }

  public Color getForeground(Object element) {
    return super.getForeground(element);
  }
}

/*
 * Labels a unit table column with each row's target text; elements must be UnitRow instances, or
 * the cast throws.
 */
package t3.eldanex.gui.connselect.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.connselect.model.UnitRow;

public class UnitNameLabelProvider extends ColumnLabelProvider {

  public String getText(Object element) {
    return ((UnitRow) element).getTargetText();
  }

  public Color getForeground(Object element) {
    return super.getForeground(element);
  }

}

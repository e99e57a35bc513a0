/*
 * Gives a unit table column styled text and tooltips taken from each UnitRow. It implements
 * IStyledLabelProvider so a DelegatingStyledCellLabelProvider can draw the styled text, while the
 * foreground color keeps the default.
 */
package t3.eldanex.gui.connselect.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.connselect.model.UnitRow;

public class UnitStyledLabelProvider extends ColumnLabelProvider
    implements IStyledLabelProvider {

  public String getToolTipText(Object element) {
    return ((UnitRow) element).getTooltipText();
  }

  public Color getForeground(Object element) {
    return super.getForeground(element);
  }

  public StyledString getStyledText(Object element) {
    return ((UnitRow) element).getStyledText();
  }
}

/*
 * Lists the text a unit table row supplies for display: a source description, target text, a
 * tooltip and styled text.
 */
package t3.eldanex.gui.connselect.model;

import org.eclipse.jface.viewers.StyledString;

public interface UnitRow {

  public String getSourceDescription();

  public String getTargetText();

  public String getTooltipText();

  public StyledString getStyledText();
}

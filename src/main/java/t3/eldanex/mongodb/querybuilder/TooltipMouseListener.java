/*
 * On mouse release, builds a pop-up shell from the parent view's shell, the move icon's tooltip
 * text, two 200 values and the move icon, then shows and focuses it.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Shell;

import app.utils.gui.GridLayouts;

class TooltipMouseListener extends MouseAdapter {
  final QueryGroup parentView;

  TooltipMouseListener(QueryGroup parentView) {
    this.parentView = parentView;
  }

  public void mouseUp(MouseEvent event) {
    final Shell shell = GridLayouts.createPopup(parentView.getShell(),
        parentView.moveIcon.getToolTipText(), 200, 200, parentView.moveIcon);
    shell.setVisible(true);
    shell.setFocus();
  }
}

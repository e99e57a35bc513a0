/*
 * Shows a tooltip for a control while the pointer is over it. Each entry builds a new Tooltip from
 * the owner's current content, and leaving disposes the latest one if it is still showing.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Control;

import app.utils.gui.Tooltip;

@SuppressWarnings("ClassCanBeRecord")
class TooltipHoverListener extends MouseTrackAdapter {
  final TooltipOwner owner;
  final Control control;
  private Tooltip tooltip;

  TooltipHoverListener(
      final TooltipOwner owner,
      final Control control
  ) {
    this.owner = owner;
    this.control = control;
  }

  @Override
  public void mouseEnter(
      @SuppressWarnings("unused") final MouseEvent e)
  {
    tooltip = new Tooltip(control, owner.tooltipContent);
  }

  @Override
  public void mouseExit(
      @SuppressWarnings("unused") final MouseEvent e)
  {
    if (tooltip != null && tooltip.isShowing()) {
      tooltip.dispose();
    }
  }
}

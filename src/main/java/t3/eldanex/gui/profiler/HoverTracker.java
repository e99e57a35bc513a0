/*
 * Keeps HoverCanvas.hovered in step with the mouse: enter and hover set it, exit clears it, and
 * every change calls redraw so the canvas repaints with the new state.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;

class HoverTracker implements MouseTrackListener {
  final HoverCanvas panel;

  HoverTracker(HoverCanvas panel) {
    this.panel = panel;
  }

  public void mouseHover(MouseEvent ignored) {
    panel.hovered = true;
    panel.redraw();
  }

  public void mouseExit(MouseEvent ignored) {
    panel.hovered = false;
    panel.redraw();
  }

  public void mouseEnter(MouseEvent ignored) {
    panel.hovered = true;
    panel.redraw();
  }
}

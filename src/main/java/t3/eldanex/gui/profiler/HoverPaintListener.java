/*
 * Forwards each paint event of the widget it is registered on to HoverCanvas.paint, which does the
 * drawing.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;

/**
 * Forwards paint events to the hover canvas.
 */
class HoverPaintListener implements PaintListener {
  final HoverCanvas panel;

  HoverPaintListener(HoverCanvas panel) {
    this.panel = panel;
  }

  @Override
  public void paintControl(PaintEvent event) {
    panel.paint(event);
  }
}

/*
 * Each paint measures the Text at its current width with free height and compares the result to
 * its GridData height hint. A mismatch updates the hint and queues refreshLayout(true) on the
 * AiHelperPanel2.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Text;

/**
 * Keeps a wrapped code text as tall as its text at its current width: when a paint shows the height no longer
 * fits, the height hint is updated and the conversation laid out again.
 */
class TextPaintListener implements PaintListener {
    final AiHelperPanel2 panel;
    final Text text;

    TextPaintListener(AiHelperPanel2 panel, Text text) {
        this.panel = panel;
        this.text = text;
    }

    @Override
    public void paintControl(PaintEvent e) {
        if (text.isDisposed() || !(text.getLayoutData() instanceof GridData data)) {
            return;
        }
        int width = text.getSize().x;
        // A Text that has not been sized yet has no width to wrap at, so it is left alone.
        if (width <= 0) {
            return;
        }
        Point size = text.computeSize(width, SWT.DEFAULT);
        // Once the hint matches, later paints change nothing, so the queued layout does not repeat
        // unless the width changes; for example, a hint of 32 measured at 48 becomes 48 and one
        // layout runs.
        if (data.heightHint != size.y) {
            data.heightHint = size.y;
            // The layout is queued rather than run during the paint, and it is skipped if the
            // panel is disposed by the time it runs.
            text.getDisplay().asyncExec(() -> {
                if (!panel.isDisposed()) {
                    panel.refreshLayout(true);
                }
            });
        }
    }
}

/*
 * Draws a 270-degree arc that advances 30 degrees every 80 ms once start is called. start
 * schedules tick on the display timer. Each tick moves the angle, redraws and schedules itself
 * again until running is false or the widget is disposed, so stop or disposal ends the chain.
 * paint draws nothing while stopped, so a stopped spinner is blank but keeps its size.
 */
package app.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A square busy spinner: a turning arc drawn in the widget's foreground colour while started.
 */
public class ProgressSpinner extends Canvas {

    static final int FRAME_MS = 80;
    static final int STEP_DEGREES = 30;

    private final int size;
    private int angle;
    private boolean running;

    /**
     * @param size width and height in pixels
     */
    public ProgressSpinner(Composite parent, int style, int size) {
        // Double buffering prevents flicker from redrawing every frame.
        super(parent, style | SWT.DOUBLE_BUFFERED);
        this.size = size;
        addPaintListener(e -> paint(e.gc));
        addDisposeListener(e -> running = false);
    }

    private void paint(GC gc) {
        if (!running) {
            return;
        }
        gc.setAntialias(SWT.ON);
        // The stroke scales with size but is at least 2; size 16 gives 2, and size 64 gives 8.
        int line = Math.max(2, size / 8);
        gc.setLineWidth(line);
        gc.setForeground(getForeground());
        // The inset keeps the thick stroke inside the bounds; for size 24 the line is 3, the inset
        // 2 and the arc box 20x20.
        int inset = line / 2 + 1;
        // SWT angles run counter-clockwise, so the negated, growing angle turns the arc clockwise.
        gc.drawArc(inset, inset, size - 2 * inset, size - 2 * inset, -angle, 270);
    }

    public void start() {
        // This guard prevents a second timer chain, which would double the speed.
        if (running || isDisposed()) {
            return;
        }
        running = true;
        setVisible(true);
        getDisplay().timerExec(FRAME_MS, this::tick);
    }

    private void tick() {
        if (!running || isDisposed()) {
            return;
        }
        // The modulo keeps the angle within 0 to 330.
        angle = (angle + STEP_DEGREES) % 360;
        redraw();
        getDisplay().timerExec(FRAME_MS, this::tick);
    }

    public void stop() {
        running = false;
        if (!isDisposed()) {
            redraw();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(wHint == SWT.DEFAULT ? size : wHint, hHint == SWT.DEFAULT ? size : hHint);
    }
}

/*
 * Draws a pill-shaped on/off switch on a double-buffered canvas and handles its input. A mouse
 * release, or Space or Enter, calls toggle. toggle flips the state first, then passes a
 * SelectionEvent to the toggle listeners in order. A listener that clears doit stops the rest from
 * being told and makes the switch flip back. Painting is done by paint, through
 * HoverPaintListener; HoverTracker sets the hovered flag the outline depends on.
 */
package t3.eldanex.gui.profiler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * An on/off switch drawn on a canvas (the profiler toggle). A click flips it and tells the toggle listeners,
 * which see the new state and may veto it by clearing the event's doit flag; the switch then flips back.
 */
public class HoverCanvas extends Canvas {

    private static final int WIDTH = 36;
    private static final int HEIGHT = 18;

    private final List<SelectionListener> toggleListeners = new ArrayList<>();
    private boolean checked;
    /** The pointer is over the switch; kept by {@link HoverTracker}. */
    boolean hovered;

    public HoverCanvas(Composite parent, int style) {
        // Double buffering avoids flicker on the frequent repaints from hover and toggling.
        super(parent, style | SWT.DOUBLE_BUFFERED);
        addPaintListener(new HoverPaintListener(this));
        addMouseTrackListener(new HoverTracker(this));
        addListener(SWT.MouseUp, this::toggle);
        addListener(SWT.KeyDown, event -> {
            if (event.character == ' ' || event.character == SWT.CR) {
                toggle(event);
            }
        });
        // Setting doit lets Tab and other traversal keys move focus away instead of being kept by
        // the canvas.
        addListener(SWT.Traverse, event -> event.doit = true);
        setToolTipText("Turn the database profiler on or off");
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // The preferred size is 40 by 22: the switch plus 2 pixels on each side. Given hints are
        // used as they are.
        return new Point(wHint == SWT.DEFAULT ? WIDTH + 4 : wHint, hHint == SWT.DEFAULT ? HEIGHT + 4 : hHint);
    }

    /**
     * Redraws but does not notify listeners, so the state can be set from outside without a veto.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (!isDisposed()) {
            redraw();
        }
    }

    /** Whether the switch is on. */
    public boolean isSelected() {
        return checked;
    }

    public void addToggleListener(SelectionListener listener) {
        toggleListeners.add(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        redraw();
    }

    private void toggle(Event trigger) {
        // A disabled switch ignores clicks and keys, so listeners are never called.
        if (!isEnabled()) {
            return;
        }
        checked = !checked;
        redraw();
        Event event = new Event();
        event.widget = this;
        event.display = getDisplay();
        event.time = trigger.time;
        event.doit = true;
        SelectionEvent selection = new SelectionEvent(event);
        // Iterates over a copy, so a listener can add or remove listeners without breaking the
        // loop.
        for (SelectionListener listener : new ArrayList<>(toggleListeners)) {
            listener.widgetSelected(selection);
            if (!selection.doit) {
                break;
            }
        }
        // Reverts a veto. The disposed check covers a listener that closed the view.
        if (!selection.doit && !isDisposed()) {
            checked = !checked;
            redraw();
        }
    }

    /** Draws the track (coloured when on) and the knob (right when on). */
    void paint(PaintEvent event) {
        GC gc = event.gc;
        gc.setAntialias(SWT.ON);
        int x = 2;
        // Centres the track vertically: a 22-pixel canvas gives y = 2. A canvas shorter than 18
        // pixels starts at 0.
        int y = Math.max(0, (getSize().y - HEIGHT) / 2);
        Color track = getDisplay().getSystemColor(checked ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_NORMAL_SHADOW);
        gc.setBackground(track);
        // A disabled switch is drawn at about 43% opacity (110 of 255).
        gc.setAlpha(isEnabled() ? 255 : 110);
        // Corner arcs as large as the height make the ends fully round.
        gc.fillRoundRectangle(x, y, WIDTH, HEIGHT, HEIGHT, HEIGHT);
        if (hovered && isEnabled()) {
            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
            gc.drawRoundRectangle(x, y, WIDTH - 1, HEIGHT - 1, HEIGHT, HEIGHT);
        }
        int knob = HEIGHT - 4;
        // With the knob at 14 pixels and x = 2, the knob sits at 22 when on and at 4 when off.
        int knobX = checked ? x + WIDTH - knob - 2 : x + 2;
        gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillOval(knobX, y + 2, knob, knob);
    }
}

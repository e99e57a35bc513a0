/*
 * Coordinates three windows for a guided tour over a parent shell: a dimming overlay whose region
 * has a hole over the highlighted control, a shadow popup, and the tip popup that holds the text
 * and tracks the current step. Callers register a per-step action; refresh runs the action for the
 * tip's current step, which in subclasses calls positionTip and then showAt. openWindows must run
 * once before anything is visible, and close shuts all three windows and sets closed. Focus
 * landing on the overlay or the shadow is sent back to the tip window.
 */
package t3.eldanex.gui.overlay;

import com.sun.jna.platform.win32.User32;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import app.utils.Platform;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.icons.IconKey;

public abstract class TipPopupBase {
    protected final Shell parentShell;
    protected final FocusableOverlay focusWindow;
    protected final TutorialPopup shadowWindow;
    protected FeatureTourPopup tipWindow;

    /**
     * Starts at -1 so the first positionTip call rebuilds the region for the step the tip window
     * reports.
     */
    private int lastStep = -1;
    protected final int finalStep;
    protected boolean started = false;
    protected boolean closed = false;
    
    /**
     * Set by refresh(true) and cleared only when positionTip rebuilds the region; lastPositionTime
     * records that rebuild for the Windows throttle.
     */
    private boolean forceReposition = false;
    private long lastPositionTime = 0;

    // Windows: frame height + caption height + padded border
    protected static final int titleBarHeight = Platform.isWindows() 
        ? (User32.INSTANCE.GetSystemMetrics(33) 
            + User32.INSTANCE.GetSystemMetrics(4)
            + User32.INSTANCE.GetSystemMetrics(92))
        : SwtUtils.scaleY(29);
    /**
     * These are the left, right and bottom insets of the dimmed area on Windows and are zero
     * elsewhere; horizontalInset covers both sides.
     */
    private static final int borderInset = Platform.isWindows() ? SwtUtils.scaleX(7) : 0;
    private static final int horizontalInset = borderInset * 2;

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    protected TipPopupBase(Shell parentShell, int finalStep, IconKey starIcon, String startButton, 
        String tourName, String videoUri) {
        this.parentShell = parentShell;
        this.finalStep = finalStep;

        Runnable playAction 
            = () -> Program.launch(videoUri);
        Runnable focusTipAction = () -> SwtUtils.runInUiThread(() -> {
            if (tipWindow != null && tipWindow.getShell() != null) tipWindow.getShell().forceFocus();
        });
        focusWindow = new FocusableOverlay(parentShell, focusTipAction);
        shadowWindow = new TutorialPopup(parentShell, focusTipAction);
        // Passing this::close lets the tip popup close all three windows, not just itself.
        tipWindow = new FeatureTourPopup(this, parentShell, finalStep, 
            startButton, tourName, starIcon, this::close, playAction);
    }

    protected void positionTip(Rectangle coords) {
        Rectangle bounds = parentShell.getBounds();
        
        //Extend the bounds upwards when the parent is full screen on macOS
        if (Platform.isMac() && parentShell.getFullScreen()) {
            bounds.y -= 100;
            bounds.height += 100;
        }

        // Moves the overlay to the parent's corner on every call, even when the region is reused,
        // so it keeps following the parent.
        focusWindow.getShell().setLocation(bounds.x, bounds.y);

        //Delay if forced and too soon after the last positioning
        if (Platform.isWindows() && forceReposition && System.currentTimeMillis() - lastPositionTime <= 250) {
            // Forced calls within 250 ms of the last rebuild retry 125 ms later, and
            // forceReposition stays set: after a rebuild at t=1000, a forced call at 1100 retries
            // at about 1225 (still within 250) and then at 1350, where the region is rebuilt.
            scheduler.schedule(() -> {
                SwtUtils.runInUiThread(() -> positionTip(coords));
            }, 125, TimeUnit.MILLISECONDS);
            return;
        }

        //Only rebuild the region when the step changed or a reposition was forced
        if (lastStep != tipWindow.getCurrentStep() || forceReposition) {
            lastPositionTime = System.currentTimeMillis();
            lastStep = tipWindow.getCurrentStep();
            forceReposition = false;

            // Region coordinates are relative to the overlay shell: the dimmed area spans from the
            // title bar down, inset by borderInset on the left, right and bottom.
            Region region = new Region(parentShell.getDisplay());

            //Add the dimming around the element we want to present
            region.add(new Rectangle(borderInset, 
                titleBarHeight, 
                bounds.width - horizontalInset, bounds.height - titleBarHeight - borderInset));

            // Converts the display-coordinate target to overlay coordinates: a target at x 450
            // over a parent at x 100 cuts a hole starting at 350.
            region.subtract(new Rectangle(coords.x - bounds.x, coords.y - bounds.y, coords.width, coords.height));
            //Subtract our UI element from the dimming

            Rectangle clientBounds = region.getBounds();
            //Cut off the bottom corners

            if (Platform.isWindows() && !parentShell.getMaximized()) {
                // The corner polygons are placed from the bottom edge of what remains of the
                // region; a maximized shell on Windows skips this branch.
                region.subtract(new int[] {
                    borderInset, clientBounds.y + clientBounds.height, 
                    borderInset + 7, clientBounds.y + clientBounds.height,
                    ((borderInset*3) + 7)/3 - (SwtUtils.isHighDpi() ? 1 : 0), 
                        ((clientBounds.y + clientBounds.height)*3 - 7)/3 - (SwtUtils.isHighDpi() ? 1 : 0),
                    borderInset, clientBounds.y + clientBounds.height - 7});

                region.subtract(new int[] {
                    clientBounds.x + clientBounds.width - 7, clientBounds.y + clientBounds.height,
                    clientBounds.x + clientBounds.width, clientBounds.y + clientBounds.height,
                    clientBounds.x + clientBounds.width, clientBounds.y + clientBounds.height - 7,
                        (((clientBounds.x + clientBounds.width)*3) - 7)/3 +1,
                        ((clientBounds.y + clientBounds.height)*3 - 7)/3
                });
            } else if (!parentShell.getFullScreen()) {
                // Reached for non-Windows shells and for maximized Windows shells that are not
                // full screen; full-screen shells get no corner cuts.
                region.subtract(new int[] {
                    0, clientBounds.y + clientBounds.height, 
                    6, clientBounds.y + clientBounds.height,
                    3, ((clientBounds.y + clientBounds.height)*3 - 6)/3,
                    0, clientBounds.y + clientBounds.height - 6});

                region.subtract(new int[] {
                    clientBounds.x + clientBounds.width - 6, clientBounds.y + clientBounds.height,
                    clientBounds.x + clientBounds.width, clientBounds.y + clientBounds.height,
                    clientBounds.x + clientBounds.width, clientBounds.y + clientBounds.height - 6,
                        ((clientBounds.x + clientBounds.width)*3 - 6)/3,
                        ((clientBounds.y + clientBounds.height)*3 - 6)/3
                });
            }

            //Apply the cut-out region to the dimming overlay
            focusWindow.getShell().setRegion(region);
        }
    }

    public abstract ShellType getKind();

    protected void showAt(Rectangle coords, Anchor anchor) {
        // The shadow is placed with the same rectangle and anchor as the tip so the two stay
        // aligned.
        tipWindow.showNear(coords, anchor, parentShell);
        shadowWindow.positionAt(coords, anchor);
    }

    protected void openWindows() {
        // The started flag keeps the three windows from being opened twice; close does not clear
        // it.
        if (started) return;
        started = true;

        focusWindow.open();
        shadowWindow.open();
        tipWindow.open();
    }

    /**
     * Setting closed makes the step methods of IntelliShellTips return early afterwards.
     */
    public void close() {
        focusWindow.close();
        tipWindow.close();
        shadowWindow.close();

        closed = true;
    }

    public int getStep() {
        return tipWindow.getCurrentStep();
    }

    /**
     * A second action for the same step replaces the first; when the disposer widget is disposed,
     * the whole tour closes.
     */
    public void registerAction(Integer step, Runnable action, Composite disposer) {
        actions.put(step, action);

        if (disposer != null) disposer.addDisposeListener(e -> {
            close();
        });
    }

    private final HashMap actions = new HashMap<>();

    protected void runAction(Integer step) {
        Runnable a = (Runnable) actions.get(step);
        if (a != null) a.run();
    }

    public void refresh(boolean forceResize) {
        // The flag is ORed in so a forced request survives later refresh(false) calls until
        // positionTip rebuilds the region.
        forceReposition |= forceResize;

        runAction(tipWindow.getCurrentStep());
    }
}

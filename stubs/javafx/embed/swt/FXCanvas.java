/*
 * Stand-in for javafx.embed.swt.FXCanvas (org.openjfx:javafx-swt, which Maven Central does not serve here): an SWT
 * canvas that shows a JavaFX Scene. It starts the JavaFX toolkit on the SWT thread (embedded mode), lets the scene
 * render into an embedded window, paints its pixels on the canvas and forwards mouse, wheel, key and focus events.
 * Only the members the program calls: the constructor, setScene and getScene.
 */
package javafx.embed.swt;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import com.sun.javafx.application.PlatformImpl;
import com.sun.javafx.cursor.CursorFrame;
import com.sun.javafx.embed.AbstractEvents;
import com.sun.javafx.embed.EmbeddedSceneInterface;
import com.sun.javafx.embed.EmbeddedStageInterface;
import com.sun.javafx.embed.HostInterface;
import com.sun.javafx.stage.EmbeddedWindow;

import javafx.application.Platform;
import javafx.scene.Scene;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

public class FXCanvas extends Canvas {

    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private EmbeddedWindow stage;
    private Scene scene;
    private EmbeddedSceneInterface scenePeer;
    private EmbeddedStageInterface stagePeer;
    private int preferredWidth = -1;
    private int preferredHeight = -1;
    private int lastWidth;
    private int lastHeight;
    private IntBuffer pixels;
    private int buttonMask;

    public FXCanvas(Composite parent, int style) {
        super(parent, style | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
        startFx(getDisplay());
        addListener(SWT.Paint, this::paint);
        addListener(SWT.Resize, e -> sendSize());
        addListener(SWT.Move, e -> sendLocation());
        for (int type : new int[] {SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.MouseEnter, SWT.MouseExit, SWT.MouseWheel}) {
            addListener(type, this::mouse);
        }
        addListener(SWT.KeyDown, this::key);
        addListener(SWT.KeyUp, this::key);
        addListener(SWT.FocusIn, e -> focus(true));
        addListener(SWT.FocusOut, e -> focus(false));
        addListener(SWT.Dispose, e -> {
            if (stage != null) {
                stage.hide();
            }
        });
    }

    /** Starts JavaFX once, on the SWT thread, sharing its event loop. */
    private static void startFx(Display display) {
        if (STARTED.getAndSet(true)) {
            return;
        }
        System.setProperty("javafx.embed.isEventThread", "true");
        PlatformImpl.startup(() -> {
        });
        Platform.setImplicitExit(false);
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene newScene) {
        if (stage == null && newScene != null) {
            stage = new EmbeddedWindow(new Host());
            stage.show();
        }
        scene = newScene;
        if (stage != null) {
            stage.setScene(newScene);
        }
        sendSize();
        sendLocation();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        checkWidget();
        if (wHint == SWT.DEFAULT && hHint == SWT.DEFAULT && preferredWidth >= 0) {
            return new Point(preferredWidth, preferredHeight);
        }
        return super.computeSize(wHint, hHint, changed);
    }

    private void sendSize() {
        if (isDisposed()) {
            return;
        }
        Rectangle area = getClientArea();
        lastWidth = Math.max(0, area.width);
        lastHeight = Math.max(0, area.height);
        if (stagePeer != null) {
            stagePeer.setSize(lastWidth, lastHeight);
        }
        if (scenePeer != null) {
            scenePeer.setSize(lastWidth, lastHeight);
        }
        redraw();
    }

    private void sendLocation() {
        if (isDisposed() || stagePeer == null) {
            return;
        }
        Point origin = toDisplay(0, 0);
        stagePeer.setLocation(origin.x, origin.y);
    }

    private void paint(Event event) {
        if (scenePeer == null || lastWidth <= 0 || lastHeight <= 0) {
            event.gc.fillRectangle(getClientArea());
            return;
        }
        int size = lastWidth * lastHeight;
        if (pixels == null || pixels.capacity() != size) {
            pixels = IntBuffer.allocate(size);
        }
        pixels.clear();
        if (!scenePeer.getPixels(pixels, lastWidth, lastHeight)) {
            return;
        }
        ImageData data = new ImageData(lastWidth, lastHeight, 32, new PaletteData(0x00FF0000, 0x0000FF00, 0x000000FF));
        int[] row = new int[lastWidth];
        for (int y = 0; y < lastHeight; y++) {
            pixels.position(y * lastWidth);
            pixels.get(row, 0, lastWidth);
            data.setPixels(0, y, lastWidth, row, 0);
        }
        Image image = new Image(getDisplay(), data);
        try {
            event.gc.drawImage(image, 0, 0);
        } finally {
            image.dispose();
        }
    }

    private void mouse(Event e) {
        if (scenePeer == null) {
            return;
        }
        Point screen = toDisplay(e.x, e.y);
        int type;
        int button = AbstractEvents.MOUSEEVENT_NONE_BUTTON;
        switch (e.type) {
            case SWT.MouseDown -> {
                type = AbstractEvents.MOUSEEVENT_PRESSED;
                button = button(e.button);
                buttonMask |= 1 << e.button;
                setFocus();
            }
            case SWT.MouseUp -> {
                type = AbstractEvents.MOUSEEVENT_RELEASED;
                button = button(e.button);
                buttonMask &= ~(1 << e.button);
            }
            case SWT.MouseEnter -> type = AbstractEvents.MOUSEEVENT_ENTERED;
            case SWT.MouseExit -> type = AbstractEvents.MOUSEEVENT_EXITED;
            case SWT.MouseWheel -> {
                scenePeer.scrollEvent(AbstractEvents.MOUSEEVENT_VERTICAL_WHEEL, 0, -e.count * 40, 0, 0, 40, 40, e.x, e.y,
                        screen.x, screen.y, (e.stateMask & SWT.SHIFT) != 0, (e.stateMask & SWT.CTRL) != 0,
                        (e.stateMask & SWT.ALT) != 0, (e.stateMask & SWT.COMMAND) != 0, false);
                return;
            }
            default -> type = buttonMask != 0 ? AbstractEvents.MOUSEEVENT_DRAGGED : AbstractEvents.MOUSEEVENT_MOVED;
        }
        scenePeer.mouseEvent(type, button, (buttonMask & 2) != 0, (buttonMask & 4) != 0, (buttonMask & 8) != 0, false,
                false, e.x, e.y, screen.x, screen.y, (e.stateMask & SWT.SHIFT) != 0, (e.stateMask & SWT.CTRL) != 0,
                (e.stateMask & SWT.ALT) != 0, (e.stateMask & SWT.COMMAND) != 0, e.type == SWT.MouseDown && e.button == 3);
    }

    private static int button(int swtButton) {
        return switch (swtButton) {
            case 1 -> AbstractEvents.MOUSEEVENT_PRIMARY_BUTTON;
            case 2 -> AbstractEvents.MOUSEEVENT_MIDDLE_BUTTON;
            case 3 -> AbstractEvents.MOUSEEVENT_SECONDARY_BUTTON;
            default -> AbstractEvents.MOUSEEVENT_NONE_BUTTON;
        };
    }

    private void key(Event e) {
        if (scenePeer == null) {
            return;
        }
        // Command is not turned into a meta modifier for keys here, though mouse events get it and
        // the JavaFX class sends it for keys too.
        int modifiers = ((e.stateMask & SWT.SHIFT) != 0 ? AbstractEvents.MODIFIER_SHIFT : 0)
                | ((e.stateMask & SWT.CTRL) != 0 ? AbstractEvents.MODIFIER_CONTROL : 0)
                | ((e.stateMask & SWT.ALT) != 0 ? AbstractEvents.MODIFIER_ALT : 0);
        int code = keyCode(e.keyCode);
        char[] text = e.character != 0 ? new char[] {e.character} : new char[0];
        scenePeer.keyEvent(e.type == SWT.KeyDown ? AbstractEvents.KEYEVENT_PRESSED : AbstractEvents.KEYEVENT_RELEASED,
                code, text, modifiers);
        if (e.type == SWT.KeyDown && e.character >= ' ') {
            scenePeer.keyEvent(AbstractEvents.KEYEVENT_TYPED, 0, text, modifiers);
        }
    }

    /** SWT key codes as the AWT-style codes JavaFX's embedding expects (letters, digits and the common keys). */
    private static int keyCode(int swt) {
        if (swt >= 'a' && swt <= 'z') {
            return swt - 'a' + 'A';
        }
        if (swt >= '0' && swt <= '9' || swt == ' ') {
            return swt;
        }
        return switch (swt) {
            case SWT.CR, SWT.KEYPAD_CR -> 10;
            case SWT.BS -> 8;
            case SWT.TAB -> 9;
            case SWT.ESC -> 27;
            case SWT.DEL -> 127;
            case SWT.ARROW_LEFT -> 37;
            case SWT.ARROW_UP -> 38;
            case SWT.ARROW_RIGHT -> 39;
            case SWT.ARROW_DOWN -> 40;
            case SWT.HOME -> 36;
            case SWT.END -> 35;
            case SWT.PAGE_UP -> 33;
            case SWT.PAGE_DOWN -> 34;
            case SWT.SHIFT -> 16;
            case SWT.CTRL -> 17;
            case SWT.ALT -> 18;
            // Keys outside this table, function keys and keypad digits among them, reach JavaFX
            // with code 0 in this stub; the JavaFX class maps those as well.
            default -> 0;
        };
    }

    private void focus(boolean gained) {
        if (stagePeer != null) {
            stagePeer.setFocused(gained, gained ? AbstractEvents.FOCUSEVENT_ACTIVATED : AbstractEvents.FOCUSEVENT_DEACTIVATED);
        }
    }

    /** The canvas as JavaFX's embedded window sees its host. */
    private final class Host implements HostInterface {

        @Override
        public void setEmbeddedStage(EmbeddedStageInterface embeddedStage) {
            stagePeer = embeddedStage;
            if (stagePeer != null) {
                sendSize();
                sendLocation();
            }
        }

        @Override
        public void setEmbeddedScene(EmbeddedSceneInterface embeddedScene) {
            scenePeer = embeddedScene;
            if (scenePeer != null) {
                // Scale is fixed at 1 here, while the JavaFX class passes the display's scale
                // factor; that class also registers a drag-start listener at this point, which
                // this stub never does, so nothing can be dragged out of the scene.
                scenePeer.setPixelScaleFactors(1f, 1f);
                sendSize();
            }
        }

        @Override
        public boolean requestFocus() {
            return !isDisposed() && forceFocus();
        }

        @Override
        public boolean traverseFocusOut(boolean forward) {
            return !isDisposed() && traverse(forward ? SWT.TRAVERSE_TAB_NEXT : SWT.TRAVERSE_TAB_PREVIOUS);
        }

        @Override
        public void repaint() {
            if (!isDisposed()) {
                getDisplay().asyncExec(() -> {
                    if (!isDisposed()) {
                        redraw();
                    }
                });
            }
        }

        @Override
        public void setPreferredSize(int width, int height) {
            preferredWidth = width;
            preferredHeight = height;
            if (!isDisposed() && !getParent().isDisposed()) {
                getParent().layout(true, true);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (!isDisposed()) {
                FXCanvas.this.setEnabled(enabled);
            }
        }

        /**
         * Empty in this stub, so cursor changes made in the scene never reach the canvas; the
         * JavaFX class converts the frame to an SWT cursor and sets it on the canvas.
         */
        @Override
        public void setCursor(CursorFrame cursorFrame) {
        }

        @Override
        public boolean grabFocus() {
            return true;
        }

        @Override
        public void ungrabFocus() {
        }
    }
}

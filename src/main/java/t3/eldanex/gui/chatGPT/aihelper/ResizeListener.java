/*
 * Saves the undocked shell's current width and height through AiSettings, keyed by the window's
 * state, every time the shell is resized.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;

import t3.eldanex.gui.chatGPT.AiSettings;

class ResizeListener extends ControlAdapter {
    final UndockedWindow window;

    ResizeListener(UndockedWindow window) {
        this.window = window;
    }

    @Override
    public void controlResized(ControlEvent e) {
        var state = window.windowState;
        Rectangle bounds = window.undockedShell.getBounds();
        int width = bounds.width;
        int height = bounds.height;
        AiSettings.saveWindowSize(state, width, height);
    }
}

/*
 * Mouse-track adapter that forwards hover to GlobalToolBar.showTooltip and exit to
 * GlobalToolBar.hideTooltip; the toolbar keeps all tooltip state, and this class holds none.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

/**
 * Tooltips of the global toolbar: shown when the mouse rests on a button, hidden when it leaves the
 * toolbar.
 */
class MouseTrackHandler extends MouseTrackAdapter {

    @Override
    public void mouseHover(MouseEvent e) {
        GlobalToolBar.showTooltip(e);
    }

    @Override
    public void mouseExit(MouseEvent e) {
        GlobalToolBar.hideTooltip();
    }
}

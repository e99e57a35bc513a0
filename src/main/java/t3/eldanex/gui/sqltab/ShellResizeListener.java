/*
 * Refreshes the tutorial singleton on both resize and move. When getInstance returns null, or the
 * tab is disposed, nothing happens.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

import t3.eldanex.gui.overlay.SqlTutorial;

/**
 * Keeps the SQL feature tour's tip next to the control it points at while the window is moved or
 * resized.
 */
class ShellResizeListener extends ControlAdapter {

    final SqlTab tab;

    ShellResizeListener(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void controlResized(ControlEvent e) {
        refresh();
    }

    @Override
    public void controlMoved(ControlEvent e) {
        refresh();
    }

    private void refresh() {
        SqlTutorial tutorial = SqlTutorial.getInstance();
        if (tutorial != null && !tab.isDisposed()) {
            tutorial.refresh(true);
        }
    }
}

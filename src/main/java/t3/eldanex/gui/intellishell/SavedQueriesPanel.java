/*
 * Composite holding a one-button tool bar with a drop-down Scripts item. The history menu is
 * created once and refilled on every showing from the tab's history, newest first and at most 20
 * entries; choosing an entry puts that script into the tab's editor. openSavedQueries and
 * openHistory instead build a throwaway pop-up menu under the button, which disposes itself after
 * it hides. Selections on the button go to SavedQueriesMenuListener, which is handed the history
 * menu.
 */
package t3.eldanex.gui.intellishell;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * The "Scripts" drop-down of an IntelliShell tab: its arrow lists the scripts run in the session;
 * the button opens the scripts loaded in the tab (with saved queries licensed) or the history.
 */
class SavedQueriesPanel extends Composite {

    final ToolBar toolBar;
    final ToolItem anchor;
    private final IntelliShellTab tab;
    private final Menu historyMenu;

    SavedQueriesPanel(Composite parent, IntelliShellTab tab) {
        super(parent, SWT.NONE);
        this.tab = tab;
        setLayout(new org.eclipse.swt.layout.FillLayout());
        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        anchor = new ToolItem(toolBar, SWT.DROP_DOWN);
        anchor.setText("Scripts");
        anchor.setImage(IconRegistry.get(IconKey.Bookmark));
        anchor.setToolTipText("Open a loaded script, or one from the history (arrow)");
        // The menu is owned by the shell, not by this composite, so the dispose listener below has
        // to dispose it explicitly.
        historyMenu = new Menu(getShell(), SWT.POP_UP);
        historyMenu.addListener(SWT.Show, e -> fillHistoryMenu());
        addDisposeListener(e -> historyMenu.dispose());
        anchor.addSelectionListener(new SavedQueriesMenuListener(this, historyMenu));
    }

    private void fillHistoryMenu() {
        // Items from the previous showing are disposed first so entries are not duplicated.
        for (MenuItem item : historyMenu.getItems()) {
            item.dispose();
        }
        List<String> history = tab.getHistory();
        if (history.isEmpty()) {
            MenuItem none = new MenuItem(historyMenu, SWT.PUSH);
            none.setText("(no scripts run yet)");
            none.setEnabled(false);
            return;
        }
        // Walks back from the newest entry for at most 20 steps: with 25 scripts, indexes 24 down
        // to 5 are listed.
        for (int i = history.size() - 1; i >= 0 && i >= history.size() - 20; i--) {
            String script = history.get(i);
            MenuItem item = new MenuItem(historyMenu, SWT.PUSH);
            item.setText(label(script));
            // The full script is captured for the editor, not the shortened label.
            item.addListener(SWT.Selection, e -> tab.setScript(script));
        }
    }

    private static String label(String script) {
        // Runs of whitespace, line breaks included, become single spaces; a 75-character result is
        // cut to its first 57 characters plus "...", so labels are at most 60 characters long.
        String oneLine = script.replaceAll("\\s+", " ").trim();
        return oneLine.length() > 60 ? oneLine.substring(0, 57) + "..." : oneLine;
    }

    /** Lets the user pick one of the scripts loaded in the tab and puts it into the editor. */
    void openSavedQueries() {
        List<String> names = tab.getScriptNames();
        if (names.isEmpty()) {
            openHistory();
            return;
        }
        // The chosen name is turned back into the script text through findScript.
        pick(names, name -> tab.setScript(tab.findScript(name)));
    }

    /** Lets the user pick one of the scripts run in the session and puts it into the editor. */
    void openHistory() {
        pick(tab.getHistory(), tab::setScript);
    }

    private void pick(List<String> items, Consumer<String> chosen) {
        Menu menu = new Menu(getShell(), SWT.POP_UP);
        // Disposal is posted with asyncExec instead of being done inside the Hide event, so the
        // menu still exists while that event is handled; the isDisposed check covers a menu that
        // was already disposed by then.
        menu.addListener(SWT.Hide, e -> getDisplay().asyncExec(() -> {
            if (!menu.isDisposed()) {
                menu.dispose();
            }
        }));
        // An empty list gets one disabled placeholder, so the menu is never blank.
        if (items.isEmpty()) {
            MenuItem none = new MenuItem(menu, SWT.PUSH);
            none.setText("(none)");
            none.setEnabled(false);
        }
        for (String entry : items) {
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(label(entry));
            item.addListener(SWT.Selection, e -> chosen.accept(entry));
        }
        // The menu opens at the bottom-left corner of the Scripts button, converted from tool bar
        // coordinates to display coordinates.
        org.eclipse.swt.graphics.Rectangle r = anchor.getBounds();
        org.eclipse.swt.graphics.Point p = toolBar.toDisplay(r.x, r.y + r.height);
        menu.setLocation(p.x, p.y);
        menu.setVisible(true);
    }
}

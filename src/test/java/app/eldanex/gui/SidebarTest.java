/*
 * Drives the sidebar of a full main window built by StandInWindow. One test changes its collapsed
 * state through collapse, expand and toggleCollapsed. The other puts a finished and a running job
 * into the job runner and then works the operations section's toolbar: it removes finished rows,
 * pops the list out into a tab and closes that tab. rows and pressTool read a tree's item texts
 * and fire a tool item found by its tool tip, so the tests act through the widgets a user clicks.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.eldanex.gui.sidebar.SidebarComposite;
import t3.utils.swt.tabs.ClosableTab;

/** Issue 4: the main window's sidebar collapses and expands (as the session restore asks it to); its operations list. */
class SidebarTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void sidebarCollapsesAndExpandsAsAsked() {
        try (StandInWindow w = StandInWindow.open()) {
            SidebarComposite sidebar = w.window.getLayout();
            sidebar.collapse();
            w.pump();
            assertTrue(sidebar.isCollapsed(), "collapse() leaves the sidebar collapsed");
            sidebar.expand();
            w.pump();
            assertFalse(sidebar.isCollapsed(), "expand() leaves it expanded");
            // There is no pump after the toggle, so this assertion expects the state to change
            // synchronously.
            sidebar.toggleCollapsed();
            assertTrue(sidebar.isCollapsed(), "the collapse button toggles it");
        }
    }

    /**
     * Only top-level item texts are read; they serve both as assertion messages and to check the
     * first row.
     */
    private static List<String> rows(Tree tree) {
        List<String> rows = new ArrayList<>();
        for (TreeItem item : tree.getItems()) {
            rows.add(item.getText());
        }
        return rows;
    }

    /**
     * Walks the toolbars under parent by index, depth first, until nth returns null past the last
     * one. It fires Selection on the first item whose tool tip matches exactly and fails the test
     * with an AssertionError when no toolbar holds it.
     */
    static void pressTool(Composite parent, String toolTip) {
        for (int i = 0; StandInWindow.nth(parent, ToolBar.class, i) != null; i++) {
            for (ToolItem item : StandInWindow.nth(parent, ToolBar.class, i).getItems()) {
                if (toolTip.equals(item.getToolTipText())) {
                    item.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        }
        throw new AssertionError("No tool " + toolTip);
    }

    @Test
    void operationsListClearsFinishedOnesAndPopsOutIntoATab() {
        try (StandInWindow w = StandInWindow.open()) {
            SidebarComposite sidebar = w.window.getLayout();
            // One job is finished as soon as it is built and the other is left running with a
            // status, so the list holds one row that removing finished operations may drop and one
            // that it must keep.
            sidebar.getJobRunner().builder().title("Old export").build().finish();
            sidebar.getJobRunner().builder().title("Long export").build().updateStatus("Long export", "writing");
            sidebar.showOperations();
            w.pump();
            // The same Tree object is checked again after removal, so the counts show the viewer
            // updating in place.
            Tree list = sidebar.getTree().getViewer().getTree();
            assertEquals(2, list.getItemCount(), "listed: " + rows(list));

            pressTool(sidebar.getOperationsSection(), "Remove all finished operations");
            w.pump();
            assertEquals(1, list.getItemCount(), "the running one stays: " + rows(list));
            assertTrue(rows(list).get(0).startsWith("Long export"), rows(list).toString());

            pressTool(sidebar.getOperationsSection(), "Pop out into full tab");
            w.pump();
            // Every item of the active tab container is scanned, and the last one titled
            // Operations is kept.
            CTabItem tab = null;
            for (CTabItem item : w.window.getTabFolder().getActiveContainer().getItems()) {
                if ("Operations".equals(item.getText())) {
                    tab = item;
                }
            }
            assertTrue(tab != null, "no Operations tab: " + MainWindowJobsTest.tabTitles(w));
            // The tab's control is searched depth first for its first Tree, which must list only
            // the running job.
            Tree inTab = StandInWindow.nth((Composite) tab.getControl(), Tree.class, 0);
            assertTrue(rows(inTab).size() == 1 && rows(inTab).get(0).startsWith("Long export"), "tab lists " + rows(inTab));
            ClosableTab popped = (ClosableTab) tab;
            // withDialogs returns a description of each window that opened, so an empty list means
            // closing raised no dialog; closeTab itself must also return true.
            assertEquals(List.of(), w.withDialogs(() -> assertTrue(w.window.getTabFolder().closeTab(popped, true))),
                    "a tab without unsaved work closes without a question");
            assertTrue(popped.isDisposed());
            assertFalse(sidebar.isOperationsHidden(), "closing the tab shows the operations in the sidebar again");
        }
    }
}

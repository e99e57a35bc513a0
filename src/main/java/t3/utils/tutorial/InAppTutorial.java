/*
 * Lists the in-app tutorials, each with a title and a web address, and opens one in a tab of a
 * window's workspace. getInAppTutorial finds the workspace from a control or the main window and
 * passes it to createInAppTutorialTab. That method reuses an open tab of the same tutorial or
 * builds a TutorialTabControl in a new one. On session restore, getTutorialTabControl rebuilds
 * such a tab from the tutorial name saved under TutorialTabControl.TUTORIAL_KEY.
 */
package t3.utils.tutorial;

import java.util.Arrays;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.AppConfig;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.Connection;

/**
 * The in-app tutorials (Help &gt; In-app tutorials): web pages that walk the user through a tool,
 * each shown in a tab of the main window.
 */
public enum InAppTutorial {
    /**
     * Two addresses come from AppConfig and the others are fixed strings; TutorialTabControl keeps
     * navigation under the address as a prefix inside the tab.
     */
    AGGREGATION("Aggregation tutorial", AppConfig.AGGREGATION_TUTORIAL.getUrl()),
    DATA_MASKING("Data Masking tutorial", "https://links.example/tutorial-data-masking"),
    MIGRATION_TO_SQL("Migration to SQL tutorial", "https://links.example/tutorial-migration-to-sql"),
    MIGRATION_FROM_SQL("Migration from SQL tutorial", AppConfig.MIGRATION_FROM_SQL.getUrl()),
    RESCHEMA("Reschema tutorial", "https://links.example/tutorial-reschema");

    private final String title;
    private final String url;

    InAppTutorial(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /** The tutorial with the name, or null. */
    public static InAppTutorial fromName(String name) {
        // Compares with the constant names, not the titles; a null or unknown name matches nothing
        // and gives null.
        return Arrays.stream(values()).filter(t -> t.name().equals(name)).findFirst().orElse(null);
    }

    /**
     * Opens this tutorial in a new tab of the workspace, or shows its tab if it is already open.
     */
    public TutorialTabControl createInAppTutorialTab(Connection workspace) {
        if (workspace == null || workspace.isDisposed()) {
            Logger.warn("No workspace to open the {} in", title);
            return null;
        }
        for (ClosableTab tab : workspace.getTabs()) {
            // A tab is reused only when it holds a tutorial control for this very constant; tabs
            // of other tutorials are left alone.
            if (tab.getControl() instanceof TutorialTabControl control && control.getTutorial() == this) {
                workspace.showTab(tab);
                return control;
            }
        }
        ClosableTab tab = workspace.addTab(workspace.getActiveContainer(), false);
        // The control sets the tab's text and control itself, so it is built before attachTab is
        // called.
        TutorialTabControl control = new TutorialTabControl(tab, this);
        workspace.attachTab(tab);
        return control;
    }

    /**
     * Shows this tutorial next to what the user is working on: in the workspace of the window
     * holding the context (a control), else in the main window.
     */
    public TutorialTabControl getInAppTutorial(Object context) {
        Shell shell = context instanceof Control control && !control.isDisposed() ? control.getShell() : AppWindow.getShell();
        Connection workspace = shell == null ? null : Connection.forShell(shell);
        // When the context's window has no workspace, the main window's workspace is tried
        // instead.
        if (workspace == null && AppWindow.getShell() != null) {
            workspace = Connection.forShell(AppWindow.getShell());
        }
        return createInAppTutorialTab(workspace);
    }

    /**
     * Rebuilds a tutorial tab saved with the session in the tab item; the tutorial is the one
     * the restored state names (the aggregation tutorial when it names none).
     */
    public static TutorialTabControl getTutorialTabControl(ClosableTab tabItem) {
        Object name = t3.utils.tabs.Persistable.current() == null ? null
                : t3.utils.tabs.Persistable.current().get(TutorialTabControl.TUTORIAL_KEY);
        InAppTutorial tutorial = name == null ? null : fromName(name.toString());
        // An unknown or missing name, or a missing restore state, falls back to the aggregation
        // tutorial.
        return new TutorialTabControl(tabItem, tutorial == null ? AGGREGATION : tutorial);
    }
}

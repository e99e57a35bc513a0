/*
 * Builds the main window's controls and tracks whether the session's background sharing is
 * running. initialize must run first, because it fills in the window's splitter, sidebar, tabs,
 * navigator and listeners, which the window's other code then reads. startup follows once the
 * layout exists. startEldeRex and stopSession then start and stop the sharing service, with
 * sessionRunning keeping stopSession from stopping twice.
 */
package app.eldanex.gui;

import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.nav.Navigator;
import t3.eldanex.gui.sidebar.SidebarComposite;
import t3.mcp.tabs.TabFolderHost;
import t3.sharing.sync.SharingService;
import t3.utils.swt.SplitPanel;
import t3.utils.swt.tabs.TabManager;

/**
 * Builds the main window when it is made and starts and stops what runs with it: the global
 * toolbar at the top, below it the sidebar (server tree and sections) beside the tab area, the
 * menu bar, and the team-sharing session.
 */
final class StartupController {

    /** Share of the window the sidebar takes at first, in percent. */
    static final int SIDEBAR_WEIGHT = 25;

    private final AppWindow window;
    private boolean sessionRunning;

    StartupController(AppWindow window) {
        this.window = window;
    }

    /** Lays the window out: toolbar, sidebar and tabs side by side, menu bar. */
    void initialize() {
        Shell shell = AppWindow.getShell();
        // A single column without margins or spacing stacks the toolbar and the splitter edge to
        // edge; in GridLayout, children are placed in the order they are created.
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        shell.setLayout(layout);

        // The toolbar is created before the splitter, so it sits above it in the column.
        GlobalToolBar.initialize(window);

        SplitPanel splitter = new SplitPanel(shell, SWT.HORIZONTAL);
        splitter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        window.splitter = splitter;
        // The sidebar is the splitter's first child and the tab manager its second, so the sidebar
        // is on the left; setWeights relies on that order.
        window.mainLayout = new SidebarComposite(splitter, window);
        window.tabs = new TabManager(splitter, SWT.NONE);
        TabFolderHost.install(window.tabs);
        // With SIDEBAR_WEIGHT 25 the weights are 25 and 75, so the sidebar starts at a quarter of
        // the width.
        splitter.setWeights(SIDEBAR_WEIGHT, 100 - SIDEBAR_WEIGHT);
        // These weights are kept as the expanded sizes to restore later.
        window.expandedWeights = splitter.getWeights();
        window.navigator = new Navigator(window, splitter);

        // While the sidebar is collapsed it keeps its fixed width when the window is resized;
        // while expanded, dragging the sash sets the weights restored on expanding.
        window.resizeListener = e -> {
            // Skipped while the shell has no width or the splitter is gone; the weights come from
            // the window's computeTreeWeights.
            if (!splitter.isDisposed() && shell.getClientArea().width > 0) {
                splitter.setWeights(window.computeTreeWeights());
            }
        };
        // The weights are read later through asyncExec, after the sash selection event has been
        // handled, and the read is skipped if the splitter has been disposed by then.
        window.sashListener = e -> shell.getDisplay().asyncExec(() -> {
            if (!splitter.isDisposed()) {
                window.expandedWeights = splitter.getWeights();
            }
        });
        // Only the first Sash child gets the listener and is stored as window.sash.
        for (Control child : splitter.getChildren()) {
            if (child instanceof Sash sash) {
                window.sash = sash;
                sash.addListener(SWT.Selection, window.sashListener);
                break;
            }
        }

        // The menu also becomes the window's connection host, and it is registered with the
        // connection dialogs together with the shell.
        MainMenu menu = new MainMenu(window, window.tabs, true);
        menu.attachTo(shell);
        window.connectionHost = menu;
        window.getConnectionDialogs().register(shell, menu);
    }

    /** Starts what the window needs once it is laid out: its title, theme and tab keys. */
    void startup() {
        window.updateTitle();
        window.applyTheme();
        AppWindow.setupShell(AppWindow.getShell());
        AppWindow.getShell().layout(true, true);
        // The session counts as running from here on, so a later stopSession stops sharing even if
        // startEldeRex never ran.
        sessionRunning = true;
    }

    /** Shows the team-sharing section (My Resources) and starts synchronising shared folders. */
    void startEldeRex() {
        SidebarComposite sidebar = window.getLayout();
        if (sidebar != null && !sidebar.isDisposed()) {
            // The sections are shown only if the sidebar exists and is not disposed; sharing is
            // started either way.
            sidebar.setSectionsVisible(true);
        }
        sessionRunning = true;
        // The sharing restart runs in the common fork-join pool, so the UI thread does not wait
        // for it.
        CompletableFuture.runAsync(() -> SharingService.INSTANCE.restart(0L));
    }

    /** Stops the session's background work (team sharing) before the window is reset or closed. */
    void stopSession() {
        // Repeated calls, or calls before any start, return early, so stop is sent to the sharing
        // service only once per running session.
        if (!sessionRunning) {
            return;
        }
        sessionRunning = false;
        SharingService.INSTANCE.stop();
        Logger.info("Session stopped");
    }
}

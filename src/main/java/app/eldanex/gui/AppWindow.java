package app.eldanex.gui;

import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.services.api.ServiceProvider;
import t3.changes.data.DataChange;
import t3.common.account.AccountDetailsHolder;
import app.common.crash.CrashReporter;
import t3.common.license.DisplayInfoProvider;
import t3.common.license.model.LicenseDetails;
import t3.common.licensing.importdialog.LicenseStartupDialog;
import t3.compare.ui.TreeSectionBuilder;
import t3.eldanex.gui.bookmark.BookmarkTab;
import t3.eldanex.gui.chatGPT.AiHelperRequest;
import t3.eldanex.gui.taskmonitor.TaskMonitorView;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetSettings;
import t3.eldanex.gui.documents.DocumentsTab;
import t3.utils.export.exporter.gui.ExportTab;
import t3.eldanex.gui.index.IndexTab;
import t3.eldanex.gui.sidebar.SidebarComposite;
import t3.eldanex.gui.nav.Navigator;
import t3.compare.ui.export.ExportOptions;
import t3.eldanex.gui.profiler.QueryProfilerTab;
import t3.eldanex.gui.query.tabs.DataTab;
import t3.eldanex.gui.CollectionViewer;
import t3.eldanex.mongodb.app.ConnectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.eldanex.gui.connselect.model.ScriptJob;
import t3.eldanex.gui.sqltab.SqlTab;
import t3.eldanex.gui.stats.AllStatsFactory;
import t3.eldanex.gui.stats.PropertiesTab;
import t3.eldanex.gui.stats.QueryStatsFactory;
import t3.eldanex.gui.stats.StatsTab;
import t3.eldanex.gui.stats.TableStatsFactory;
import t3.eldanex.gui.store.CacheStore;
import t3.eldanex.gui.store.SettingsStore;
import t3.eldanex.gui.users.UsersPanel;
import t3.eldanex.gui.users.UsersTab;
import t3.eldanex.mongodb.app.AppConnections;
import t3.history.model.History;
import t3.sharing.invites.InviteService;
import t3.sharing.sync.SharingService;
import t3.veltavio.client.SqlClient;
import t3.veltavio.config.SqlConnection;
import t3.task.feature.FeatureGate;
import t3.tasks.model.TaskState;
import app.utils.AppRuntime;
import app.utils.ColumnResizeListener;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.FutureHelper;
import app.utils.OpenContext;
import app.utils.Platform;
import app.utils.PropertyBag;
import app.utils.ViewOptions;
import t3.utils.archive.ArchiveFile;
import app.utils.connman.CancelListener;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionCallback;
import app.utils.connman.ConnectionListener;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionOperation;
import app.utils.connman.ProgressDialog;
import app.utils.docsview.CollectionView;
import app.utils.document.DocumentColours;
import t3.utils.export.ExportDocument;
import t3.utils.export.target.ExportTarget;
import t3.utils.export.tabs.AbstractImportTab;
import t3.utils.export.tabs.ExportImportTab;
import t3.utils.export.tabs.ImportFileTab;
import t3.utils.export.tabs.ImportSourceTab;
import t3.utils.export.importer.JsonImportTab2;
import t3.utils.export.importer.CollectionImportTab;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.PrivacyLinkHost;
import t3.utils.gui.dialogs.ServerVersionDialog;
import t3.utils.gui.dialogs.ShellUpdateInfoPanel;
import t3.utils.gui.dialogs.StartupChecks;
import t3.utils.gui.dialogs.license.LicenseDialog;
import t3.utils.gui.settings.tree.LicenseDialogFeature;
import t3.utils.gui.icons.DarkThemeController;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.LightThemeController;
import t3.utils.gui.icons.ThemeController;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.jobs.JobRunner;
import t3.utils.jobs.JobStatus;
import t3.utils.jobs.queue.JobQueue;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;
import t3.utils.nodes.DocumentLocation;
import t3.utils.tree.IndexNode;
import t3.utils.tree.ProjectNode;
import t3.utils.tree.GroupNode;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.persist.TabDescriptorRegistry;
import t3.utils.settings.AppSettings;
import t3.utils.sqlexport.SqlExport;
import t3.utils.swt.SplitPanel;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.DocumentTab2;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabFolder;
import t3.utils.swt.tabs.TabManager;
import t3.utils.telemetry.Telemetry;
import t3.utils.views.handles.TabHandle;

/**
 * The application's main window. Holds the shell, its layout and tabs and
 * implements the window-wide operations.
 */
public final class AppWindow implements Persistable {

    /**
     * Same value as the literal prefix passed to restoreState in the constructor; both must change
     * together.
     */
    public static final String SHELL_KEY_PREFIX = "AppWindow.shell.";
    private static final String WINDOW_NAME = "AppWindow";

    // Static singleton reference
    private static AppWindow instance;
    private static Shell shell;

    public final List defaultImages = new ArrayList();
    /**
     * LinkedHashSet keeps insertion order for runShutdownTasks and drops duplicates.
     */
    private final Set shutdownTasks = new LinkedHashSet();
    private final app.eldanex.gui.AiPromptNotifier eventBus = new app.eldanex.gui.AiPromptNotifier();
    private final CacheStore cacheStore = new CacheStore();
    private final SettingsStore settingsStore = new SettingsStore();
    private final StartupController startupController = new StartupController(this);
    private final LayoutManager layoutManager = new LayoutManager(this);
    private final TreeHelper treeHelper = new TreeHelper(this);
    private final DataHub dataHub = new DataHub(this);
    private final app.eldanex.gui.Notifier notifier = new app.eldanex.gui.Notifier(this);
    
    // Package-private fields for component access
    MainMenu connectionHost;
    Navigator navigator;
    SidebarComposite mainLayout;
    TabManager tabs;
    SplitPanel splitter;
    Sash sash;

    // Panel sizes
    public static final int LEFT_PANE_WIDTH = Platform.isLinux() ? 50 : 42;
    private static final int SHELL_OFFSET = Platform.isWindows() ? 0 : 4;
    private final Label statusLabel = null;

    private final ShellDialogRegistry connectionDialogs = new ShellDialogRegistry(this);
    private final t3.eldanex.gui.events.TabListenerRegistry tabListeners = new t3.eldanex.gui.events.TabListenerRegistry();
    private AppConnections mongoApp;
    private boolean exitRequested;
    private boolean busy = false;
    private WindowToolbarState toolbarState;
    /**
     * Keys are classes and values are Runnables, filled from connectionDialogs.buildActions in the
     * shell constructor. fireHandler matches keys with isAssignableFrom.
     */
    private final Map classHandlers = new HashMap();

    static
    {
        // The callback calls getInstance() when it fires, not when it is registered. It therefore
        // acts on whichever window is current, and needs getOrCreate or setInstance to have run
        // first.
        AccountDetailsHolder.INSTANCE.setAccountClearedCallback(() -> getInstance().restartApp());
    }

    /**
     * Adds an event consumer.
     */
    public void addEventConsumer(Consumer consumer)
    {
        eventBus.addListener(consumer);
    }

    /**
     * Removes an event consumer.
     */
    public void removeEventConsumer(Consumer consumer)
    {
        eventBus.removeListener(consumer);
    }

    AiPromptNotifier getEventBus()
    {
        return eventBus;
    }

    /** Has the listener told of each request sent to the global AI helper (e.g. "explain this error"). */
    public void addAiRequestListener(Consumer<AiHelperRequest> listener)
    {
        eventBus.addListener(listener);
    }

    public void removeAiRequestListener(Consumer<AiHelperRequest> listener)
    {
        eventBus.removeListener(listener);
    }

    /** True once the main window is closing (its shell is gone or being disposed). */
    public boolean isShuttingDown()
    {
        Shell shell = getShell();
        return shell == null || shell.isDisposed() || shell.getDisplay().isDisposed();
    }

    ShellDialogRegistry getConnectionDialogs()
    {
        return connectionDialogs;
    }

    TreeHelper getTreeHelper()
    {
        return treeHelper;
    }

    public DataHub getDataHub()
    {
        return dataHub;
    }

    Notifier getNotifier()
    {
        return notifier;
    }

    AppWindow(WindowMarker marker)
    {
    }

    /**
     * Private constructor to init app components.
     */
    private AppWindow(Shell shell2)
    {
        // The shell field is static, so every construction replaces it for all callers of
        // getShell(). The icon steps below must keep their order: the shell's images are read back
        // from Window.getDefaultImages(), so they have to come after setDefaultImages.
        AppWindow.shell = shell2;

        // Load app/main window icons
        AppRuntime.addAppIcons(defaultImages);

        // Add to defaults for JFace Dialogs
        Window.setDefaultImages((Image[]) defaultImages.toArray(new Image[0]));

        // Compute minimum size
        final Rectangle screenBounds = SwtUtils.getMonitor(shell2).getBounds();
        // Minimum size is a third of the monitor, with a floor of 400 px on each side. Example: on
        // a 1920x1080 monitor the minimum is 640x400, because 1080 / 3 = 360 is raised to 400.
        shell2.setMinimumSize(Math.max(screenBounds.width / 3, 400), Math.max(screenBounds.height / 3, 400));

        // Set app icons
        shell2.setImages(Window.getDefaultImages());

        // Shell listener
        shell2.addShellListener(new ShellCloseListener(this));

        // Pick the icon theme matching the UI theme
        final ThemeController themeController = ThemeManager.INSTANCE.isDark() ? new DarkThemeController() : new LightThemeController();
        // The icon controller is always registered, but line 264 enables it only for the default
        // version.
        IconRegistry.INSTANCE.register(themeController);

        if (AppRuntime.isDefaultVersion())
        {
            themeController.enable();
        }

        WindowRegistry.register(this);

        // Restore persistent window size and location settings
        SwtUtils.restoreState(shell2, "AppWindow.shell.");

        // Coloring
        DocumentColours.initColours();

        // initialize() runs before startup(). Team sharing starts only when its flag is on, and
        // restartApp starts it again under the same flag.
        startupController.initialize();
        startupController.startup();
        if (FeatureFlag.TEAM_SHARING.isEnabled())
        {
            startupController.startEldeRex();
        }

        // Listen for changes to settings that affect the display formatting
        AppSettings.getInstance().addListener(settingsKeys ->
        {
            // Only these two settings trigger a refresh; other setting changes leave open views as
            // they are.
            if (settingsKeys.contains("dateDisplayTimeZone") || settingsKeys.contains("dateDisplayFormat"))
                refreshDisplay();
        });

        classHandlers.putAll(connectionDialogs.buildActions(shell2));
    }

    /**
     * Constructor to init app components.
     */
    AppWindow(OptionsPanelBase state, ComponentParams params)
    {
        // The shell constructor runs first, so icons, listeners and startup are in place before
        // persisted properties are applied.
        this((Shell) params.get("shell"));

        // Get the properties from persisted state
        final PropertyBag properties = state.getProperties();
        // An empty bag keeps the default layout. captureState always writes all its keys, so a bag
        // it produced is never partly filled.
        if (properties.isEmpty())
            return;

        // The tabs of the last session open once the window has its connections (initializeContents).
        savedTabs = (List) properties.get("window.tabs");

        // Restore size weights
        final List list = (List) properties.get("window.openConnectionsTree.weights");
        // Restored at once. The steps inside runLater are deferred until after this constructor
        // returns.
        splitter.setWeights(Ints.toArray(list));

        runLater(() ->
        {
            // Cast and unboxed directly, so this key must be present whenever the bag is
            // non-empty.
            if ((Boolean) properties.get("window.openConnectionsTree.collapsed"))
                mainLayout.collapse();
            else
                mainLayout.expand();
            expandedWeights = Ints.toArray((List) properties.get("window.openConnectionsTree.expandedWeights"));

            // has the tree panel layout been changed?
            final List list1 = (List) properties.get("window.openConnectionsTree.treeViewWeights");
            final SplitPanel layoutSplit = mainLayout.getSplitter();
            // Saved pane weights are applied only when their count matches the current number of
            // panes. A layout saved with a different pane count keeps its defaults.
            if (list1.size() == layoutSplit.getChildren().length)
                mainLayout.getOperationsSection().setWeights(Ints.toArray(list1));

            // restore state of Task bar
            final Boolean minimized = (Boolean) properties.get("window.taskBar.minimized");
            final Boolean poppedOut = (Boolean) properties.get("window.taskBar.poppedOut");
            // A missing minimized value counts as minimized, and a missing poppedOut value counts
            // as not popped out. The operations panel is shown only when it is neither. Example:
            // minimized=false with poppedOut absent shows it.
            final boolean minimized2 = minimized == null || minimized;
            final boolean poppedOut2 = poppedOut != null && poppedOut;
            if (!poppedOut2 && !minimized2)
                mainLayout.showOperations();
        });
    }

    /**
     * Either retrieves a previous persisted window instance and uses the saved
     * model to re-create the view, or instantiates a new fresh window.
     * 
     * @param shell2 the {@link Shell} to attach the window to.
     * @return an {@link AppWindow} instance.
     */
    public static AppWindow getOrCreate(final Shell shell2)
    {
        // The key must match getWindowKey() for a saved window to be found.
        final TabDescriptorBase descriptor = TabDescriptorRegistry.getInstance().find("AppWindow");
        final ComponentParams params = new ComponentParams("shell", shell2);

        // A null result means no saved state exists. Only the fresh window gets initialize().
        AppWindow window = (AppWindow) Persistable.restore(AppWindow.class, descriptor, params);
        if (window == null)
        {
            window = new AppWindow(shell2);
            window.initialize();
        }

        // Every call replaces the active instance, including when a restored window is returned.
        instance = window;
        return instance;
    }

    /**
     * @return the active window instance.
     */
    public static AppWindow getInstance()
    {
        return instance;
    }

    /**
     * Sets the active window instance.
     * 
     * @param window2 the window instance.
     */
    public static void setInstance(final AppWindow window2)
    {
        instance = window2;
    }

    // ============================= Methods ==============================

    public static void setupShell(final Shell shell2)
    {
        TabActions.setup(shell2);
    }

    public SettingsModel getToolbar()
    {
        return mainLayout.getSettings();
    }

    public static boolean isDisposed(final TabFolder tabFolder)
    {
        // A null folder counts as disposed.
        return tabFolder == null || tabFolder.isDisposed();
    }

    public static Shell getShell()
    {
        return shell;
    }

    public Label getStatusLabel()
    {
        return statusLabel;
    }

    /**
     * @return the connection listener for the main shell.
     */
    public ConnectionListener getConnectionService()
    {
        return ProgressDialog.forShell(getShell());
    }

    public TabManager getTabFolder()
    {
        return tabs;
    }

    public AppConnections getMongoApp()
    {
        return mongoApp;
    }

    // ==================================== other methods ========================

    /**
     * @return true if we are quitting the application.
     */
    public boolean isExitRequested()
    {
        return exitRequested;
    }

    /**
     * @return true if some operation is in progress
     */
    public boolean isBusy()
    {
        return busy;
    }

    /**
     * @param busy2 true if some operation is in progress
     */
    public void setBusy(final boolean busy2)
    {
        busy = busy2;
    }

    /**
     * @return true if the shell is not doing anything.
     */
    public boolean isIdle()
    {
        // Idle means neither exiting nor busy; either flag alone makes this false.
        return !isExitRequested() && !isBusy();
    }

    /**
     * @return true once the window is shown and until exit is requested.
     */
    public boolean isReady()
    {
        return !SwtUtils.isDisposed(shell) && shell.isVisible() && !isExitRequested();
    }

    /**
     * Lays the window out again after the sidebar changed (sections shown, hidden or resized).
     */
    public void updateLayout()
    {
        if (!SwtUtils.isDisposed(shell))
            shell.layout(true, true);
    }

    /**
     * @return true while a sidebar section is shown in its popup beside the collapsed sidebar.
     */
    public boolean isLayoutReady()
    {
        return mainLayout != null && !mainLayout.isDisposed() && mainLayout.isPopupOpen();
    }

    /**
     * Shows the sidebar (expands it when collapsed) or hides the section popup of the collapsed
     * sidebar.
     */
    public void setLayoutVisible(final boolean visible)
    {
        if (mainLayout == null || mainLayout.isDisposed())
            return;
        if (!visible)
            mainLayout.closePopup();
        else if (mainLayout.isCollapsed())
            mainLayout.toggleCollapsed();
    }

    /**
     * Brings the main window to the front.
     */
    public void bringToFront()
    {
        // open() makes the shell visible, setActive() activates it, and forceActive() asks the
        // platform to bring it forward even when another application has focus.
        shell.open();
        shell.setActive();
        shell.forceActive();
    }

    /**
     * Perform any startup checks and show relevant dialogs.
     */
    public void showStartupDialogs()
    {
        // A true result means the shell was closed or disposed during the license prompt, so no
        // further startup dialogs are shown.
        if (checkLicense())
            return;

        StartupChecks.runChecks(shell);

        // Was the previous run a crash?
        if (CrashReporter.getInstance().removeCrashFile())
            shell.getDisplay().syncExec(() -> new PrivacyLinkHost(shell).open());

        // Deferred with asyncExec, so reconnecting starts after the current event finishes.
        // mongoApp is read when the runnable executes, not now.
        if (AppSettings.getInstance().shouldOpenConnections())
        {
            shell.getDisplay().asyncExec(() -> mongoApp.reopenConnections(true));
        }

        if (AppSettings.getInstance().isWhatsNewPending())
        {
            // The flag is cleared and saved before the panel opens, so it is shown only once even
            // if the app exits while it is open.
            AppSettings.getInstance().setWhatsNewPending(false);
            AppSettings.getInstance().save();
            shell.getDisplay().asyncExec(() -> new ShellUpdateInfoPanel(shell).open());
        }

    }

    private boolean checkLicense()
    {
        if (AppRuntime.getAppManifest().requiresLicense())
        {
            // keep asking until a valid license is present
            while (!getLicenseHolder().isValid())
            {
                // A disposed shell ends the loop; otherwise the prompt would repeat with no
                // window.
                if (shell.isDisposed())
                {
                    return true;
                }
                // Result 0 opens the license dialog and rechecks, and 1 quits. Any other result
                // loops and asks again until the license is valid.
                final int result = new LicenseStartupDialog(shell,
                        AppRuntime.getLicenseSnapshot() instanceof LicenseDetails).open();

                // open license dialog
                if (result == 0)
                {
                    LicenseDialog.open(shell, LicenseDialogFeature.PROFILE_AND_LICENSE);
                    AppRuntime.refreshLicenseState();
                }
                // shut app down when quitting was chosen
                else if (result == 1)
                {
                    shell.close();
                    return true;
                }
            }
        }

        return false;
    }

    private DisplayInfoProvider getLicenseHolder()
    {
        // Trial editions are checked against the license info and all others against the license
        // snapshot.
        return AppRuntime.getAppManifest().isTrialEdition() ?
            AppRuntime.getLicenseInfo() :
            AppRuntime.getLicenseSnapshot();
    }

    /**
     * Forces the reload of all connections/databases/collections.
     */
    public void reloadAll()
    {
        ConnectionHelper.reload();
    }

    void rebuildLayout()
    {
        layoutManager.rebuildLayout();
    }

    /**
     * Enable or disable the tabs.
     */
    void setTabsEnabled(final boolean enabled)
    {
        tabs.setEnabled(enabled, false);
    }

    /**
     * Updates the text in the application title bar.
     */
    void updateTitle()
    {
        // The title is skipped once the shell is disposed.
        if (!SwtUtils.isDisposed(shell))
            shell.setText(AppTitle.getVersionInfo());
    }

    /** Registers a freshly built window, so that its state is saved with the session. */
    void initialize()
    {
        registerState();
    }

    /** Runs the action once the restore of the window has finished (at once outside a restore). */
    void runLater(final Runnable action)
    {
        afterRestore(action);
    }

    /** The layout (pane weights) changed: the window's state is saved with the session. */
    void refreshLayout()
    {
        stateChanged();
    }

    // variable to store the weights of tree and tab folder so it can be restored in
    // expandPanels()
    int[] expandedWeights;
    Listener resizeListener;
    Listener sashListener;

    public void expandPanels()
    {
        // expandedWeights must already hold weights, either saved by collapsePanels or restored
        // from persisted state, before this runs.
        splitter.setWeights(expandedWeights);
        shell.removeListener(SWT.Resize, resizeListener);
        if (null != sash)
            sash.addListener(SWT.Selection, sashListener);

        refreshLayout();
    }

    public void collapsePanels()
    {
        // Saved before the weights are overwritten; expandPanels and captureState read this value
        // back.
        expandedWeights = splitter.getWeights();
        splitter.setWeights(computeTreeWeights());
        // While collapsed, the resize listener stays attached so the tree pane can keep its fixed
        // pixel width as the shell resizes. The sash listener is detached at the same time.
        // expandPanels undoes both, so the two calls must stay paired.
        shell.addListener(SWT.Resize, resizeListener);
        if (null != sash)
            sash.removeListener(SWT.Selection, sashListener);

        refreshLayout();
    }

    /**
     * Open the AI helper with the given text.
     *
     * @param mongoQuery the query text.
     */
    public void openQuery(String mongoQuery)
    {
        AiHelperGlobalUtil.openAiHelper(this, mongoQuery);
    }

    public void openAssistant(AiHelperRequest request)
    {
        AiHelperGlobalUtil.openAiHelperRequest(this, request);
    }

    public void openConnectionById(UUID bookmarkId)
    {
        AiHelperGlobalUtil.selectBookmarkById(this, bookmarkId);
    }

    // ====================== methods related to tree and tabs ======================
    int[] computeTreeWeights()
    {
        final int shellWidth = shell.getClientArea().width;
        // The splitter must have at least two children. Only the first two weights are rewritten.
        final int[] weights = splitter.getWeights();
        // Weights are on a 1,000,000 scale so the fixed-width tree pane gets an integer share.
        // Multiplying before dividing keeps precision. Example: at a scale of 1 with a 1400 px
        // client area, 1000000 * 42 / 1400 = 30000, and the tab area gets 970000. The client area
        // must be wider than zero, since this is integer division. Entries after the second are
        // returned unchanged.
        weights[0] = 1000000 * SwtUtils.scale(LEFT_PANE_WIDTH) / shellWidth;
        weights[1] = 1000000 - weights[0];
        return weights;
    }

    /**
     * Execute the registered handler using the given class as the key.
     *
     * @param clazz the class to use as the tab handler.
     * @return true if executed, otherwise false.
     */
    boolean fireHandler(final Class clazz)
    {
        if (null == clazz)
            return false;

        // classHandlers is a HashMap, so iteration order is not defined. If several keys are
        // supertypes of clazz, which handler runs is not fixed. Only the first match runs.
        for (Map.Entry entry : (Set<Map.Entry>) classHandlers.entrySet())
        {
            if (((Class) entry.getKey()).isAssignableFrom(clazz))
            {
                ((Runnable) entry.getValue()).run();
                return true;
            }
        }

        return false;
    }

    boolean hasExportTab(final TabFolder tabFolder)
    {
        return getTabOf(tabFolder, JsonImportTab2.class) != null ||
                getTabOf(tabFolder, ImportFileTab.class) != null ||
                getTabOf(tabFolder, CollectionImportTab.class) != null ||
                getTabOf(tabFolder, ImportSourceTab.class) != null ||
                getTabOf(tabFolder, ExportImportTab.class) != null ||
                getTabOf(tabFolder, AbstractImportTab.class) != null;
    }

    /**
     * Checks for running background operations and asks the user before the app exits.
     */
    public boolean confirmExit()
    {
        // Before the layout exists there are no jobs to check, so exit is allowed.
        if (mainLayout == null)
            return true;

        // Only jobs that are running, cancellable and in the background count. Foreground or
        // non-cancellable jobs never hold up exit.
        final int runningJobs = (int) mainLayout.getJobRunner().getJobs().stream()
            .filter(job -> job.getStatus() == JobStatus.RUNNING && job.isCancellable() && job.isBackground())
            .count();

        if (runningJobs > 0)
        {
            mainLayout.showOperations();
            return askAbortRunning(runningJobs);
        }

        return true;
    }

    /**
     * Asks the user if running operations should be aborted.
     *
     * @param howMany the amount of running operations
     * @return if the exit should be performed
     */
    private boolean askAbortRunning(int howMany)
    {
        String question;

        // Separate wording for exactly one operation; any other count uses the plural form.
        if (howMany == 1)
            question = "There is still 1 operation running in the background.";
        else
            question = String.format("There are still %d operations running in the background.", howMany);

        question += "\n\nClosing " + AppRuntime.getDisplayName() + " will abort the operations. Do you want to exit anyway?";

        return MessageDialogs.confirmWithPrompt(shell, "Running operations", question, "Exit");
    }

    /**
     * Marks the window as exiting and closes the connections.
     */
    public void requestExit()
    {
        // Set before connections are closed, so isIdle() already reports false while they close.
        exitRequested = true;
        closeConnections(mongoApp);
    }

    static void closeConnections(AppConnections connections)
    {
        // A null mongoApp is allowed here and simply skipped.
        if (connections != null)
        {
            connections.close();
        }
    }

    /**
     * Handler for when items are opened in the tree.
     * See {@link ItemOpener}.
     */
    public void openItems(final OpenContext context, final List items)
    {        
        ItemOpener.openItems(this, context, items);
    }

    public void openTabFromItem(final DocumentTab item)
    {
        ItemOpener.openTabFromItem(item);
    }

    public void setDialogsVisible(final boolean connectionDialogsVisible, final boolean userTabOpen)
    {
        connectionDialogs.updateActiveDialog(connectionDialogsVisible, userTabOpen);
    }

    public MainMenu getHostFor(final Shell alternateShell)
    {
        return connectionDialogs.getDialog(alternateShell);
    }

    private void refreshDisplay()
    {
        // Display refresh also runs before mongoApp is set; only the connection refresh is skipped
        // then.
        if (mongoApp != null)
            mongoApp.refresh();

        ConnectionHelper.refreshAll();
    }

    // ==================== tab functions ====================
    public void openPanel(final TabContainer tabFolder)
    {
        PanelOpener.open(this, tabFolder);
    }

    public void closeCurrentTab()
    {
        closeTab(tabs.getActiveContainer());
    }

    public void closeTab(final TabContainer tabFolder)
    {
        TabActions.closeTab(this, tabFolder);
    }

    public void closeShell()
    {
        AppWindow.setupShell(getShell());
    }

    // ================== open in tab related functions====================
    public boolean openInTabWithOptions(final FeatureGate tab, final ViewOptions options, final TabContainer tabFolder)
    {
        return TabActions.openInTab(this, tab, options, tabFolder);
    }

    public boolean openInCurrentTab(final FeatureGate tab)
    {
        return openInTab(tab, tabs.getActiveContainer());
    }

    public boolean openInTab(final FeatureGate tab, final TabContainer tabFolder)
    {
        return TabActions.openInTab(this, tab, tabFolder);
    }

    void destroyCurrentTab()
    {
        destroyTab(tabs.getActiveContainer());
    }

    void destroyTab(final TabContainer tabFolder)
    {
        TabActions.destroy(this, tabFolder);
    }

    boolean hasMultipleTabs()
    {
        // With no folder for the shell, or a disposed active container, this reports false rather
        // than failing.
        final TabFolder folder = TabFolder.forShell(shell);
        if (folder == null)
        {
            return false;
        }

        final TabContainer tabFolder = folder.getActiveContainer();
        if (SwtUtils.isDisposed(tabFolder))
        {
            return false;
        }

        return tabFolder.getItemCount() > 1;
    }

    MainMenu getActiveHost()
    {
        return connectionHost;
    }

    DocumentTab2 findTabContent(final TabFolder clientFolder)
    {
        // When the tree container is hidden, no tab content is returned even if such a tab exists.
        if (mainLayout.getAiHelperContainer().isHidden())
            return null;
        
        return (DocumentTab2) getTabOf(clientFolder, DocumentTab2.class);
    }

    public void openQueryTab(final String query)
    {
        openCode(tabs.getActiveContainer(), query);
    }

    void openCode(final TabContainer tabFolder, final String query)
    {
        AggregationNavigator.openCode(this, tabFolder, query);
    }

    public DataTab openDataTab(final TabContainer tabFolder, final DocumentLocation documentLocation, final String segue)
    {
        return AggregationNavigator.open(this, tabFolder, documentLocation, segue);
    }

    public DataTab openDataTabFlagged(final TabContainer tabFolder, final DocumentLocation documentLocation, final boolean newTab, final String segue)
    {
        // newTab picks the flagged open path; otherwise the same call as openDataTab is used.
        return newTab
            ? AggregationNavigator.openFlagged(this, tabFolder, documentLocation, segue)
            : AggregationNavigator.open(this, tabFolder, documentLocation, segue);
    }

    public static Pair getPairForClass(final Class clazz)
    {
        return TabRegistry.findPair(clazz);
    }

    public static ClosableTab adaptFunction(final Function function)
    {
        return TabRegistry.adapt(function);
    }

    void openTabByName(final String segue)
    {
        TabLauncher.openTab(this, segue);
    }

    /**
     * Opens the collection of the location in a tab that shows the document with the given _id
     * (following a reference).
     */
    public void openDocument(final DocumentLocation location, final Object id)
    {
        openTab(new DocumentLocation(location.getConnection(), location.getDatabaseName(),
            location.getCollectionName(), id), "FollowReference");
    }

    /** Resolves DBRef fields to the referenced id, database and collection. */
    public app.utils.docsview.ReferenceResolver getReferences()
    {
        return new app.utils.docsview.ReferenceResolver();
    }

    public CollectionViewer openTab(final DocumentLocation documentLocation, final String segue)
    {
        return TabLauncher.openTab(this, documentLocation, segue);
    }

    public CollectionViewer openTab(final TabHandle util)
    {
        return TabLauncher.openTab(this, util);
    }

    public ConnectionTab openConnectionTab(final ConnectionTarget result, final ConnectionCallback callable)
    {
        return TabLauncher.openConnectionTab(this, result, callable);
    }

    ConnectionTab openConnectionTab(final TabFolder folder, final ConnectionTarget result, final ConnectionCallback callable)
    {
        return TabLauncher.openConnectionTab(this, folder, result, callable);
    }

    public CollectionViewer openTab(final DocumentLocation documentLocation, final Object buttonString)
    {
        return TabLauncher.openTab(this, documentLocation, buttonString);
    }

    CollectionViewer openTab(final DocumentLocation documentLocation)
    {
        return TabLauncher.openTab(this, documentLocation);
    }

    ConnectionTab openConnectionTabAsync(
        final ConnectionTarget result,
        final ConnectionCallback callable)
    {
        return TabLauncher.openConnectionTabAsync(this, result, callable);
    }

    /**
     * Toggles the index tab visibility as specified by the given object.
     *
     * @param object the collection object to operate on.
     */
    void toggleObjectTab(Object object)
    {
        final IndexTab indexTab = openObjectTab(object);
        if (null != indexTab)
        {
            // The visibility of the resolved query decides the direction: visible shows the tab,
            // otherwise it is hidden.
            if (indexTab.getModel().getQuery().isVisible())
                indexTab.show();
            else
                indexTab.hide();
        }
    }

    /**
     * Opens or reloads an index tab as specified by the given object.
     * Resolves the object to an actual Index object.
     *
     * @param object the collection object to operate on.
     * @return the tab.
     */
    IndexTab openObjectTab(Object object)
    {
        // An object that cannot be resolved yields null and no tab is opened or changed.
        final Optional indexTarget = ObjectResolver.resolve(object);
        if (indexTarget.isEmpty())
            return null;

        final ResolvedTarget resolvedTarget = (ResolvedTarget) indexTarget.get();
        final CollectionTarget documentLocation = resolvedTarget.getTarget();
        final String filter = resolvedTarget.getPath();
        final boolean filterVisible = resolvedTarget.isFlagged();
        
        final String dbName = documentLocation.getDatabaseName();
        final String collectionName = documentLocation.getName();
        final Connection connection = documentLocation.getConnection();

        // check the minimum version requirement
        if (!connection.isVersionKnown() && !checkServerVersion(getShell(), connection, "Index Management"))
        {
            // Reached only when the server version is unknown and the version dialog was not
            // confirmed. A known version skips the dialog.
            return null;
        }

        // If there is already a compatible tab open, show and refresh it
        final Pair pair = TabRegistry.findIndexTab(connection, dbName, collectionName);
        // An existing index tab for the same connection, database and collection is reused. It is
        // selected, its shell activated, and its filter replaced, and no new tab is created.
        if (pair != null)
        {
            ((ClosableTab) pair.getFirst()).getTabFolder().setSelection((CTabItem) pair.getFirst());
            SwtUtils.activate(((IndexTab) pair.getSecond()).getShell());
            ((IndexTab) pair.getSecond()).focus();
            ((IndexTab) pair.getSecond()).setFilter(filter);
            return (IndexTab) pair.getSecond();
        }

        // Create the new tab
        final TabContainer tabFolder = tabs.getActiveContainer();
        final ClosableTab item2 = tabs.createTab(tabFolder);
        item2.setShowClose(true);
        // The filter is passed only when it is not flagged as visible. Example: path "a" with the
        // flag set opens the tab with a null filter.
        final IndexTab indexTab = IndexTab.create(tabFolder, connection, dbName, collectionName, filterVisible ? null : filter);
        indexTab.setFilter(filterVisible ? null : filter);
        item2.setText("Index Manager - " + collectionName);
        item2.setControl(indexTab);
        tabs.addTab(item2);

        Telemetry.INSTANCE.logOpenedIndexTab();

        return indexTab;
    }

    // ======================= misc open methods =========================
    /**
     * Opens one or more tabs for the given connection.
     *
     * @param connection the connection associated with the view.
     * @param tabs the tabs to initialise.
     *
     * @return true if the tabs were opened.
     */
    public boolean openWithConnection(final Connection connection, final List tabs,
                                      final TabContainer tabFolder)
    {
        return TabActions.openWithConnection(this, connection, tabs, tabFolder);
    }

    // asks the user for the server version; returns false if the dialog was not confirmed
    public static boolean checkServerVersion(Shell shell, Connection connection, String feature)
    {
        if (SwtUtils.isDisposed(shell))
            return false;

        final ServerVersionDialog versionDialog = new ServerVersionDialog(shell, feature);
        // Only OK confirms; closing or cancelling the dialog leaves the connection's version
        // unchanged.
        if (versionDialog.open() != IDialogConstants.OK_ID)
            return false;

        connection.setServerVersion(versionDialog.getVersion());
        Logger.debug("Server version set to: " + connection.getServerVersion());
        return true;
    }

    UsersTab getEditorPanel()
    {
        return UserTabFactory.createEditorPanel(this);
    }

    UsersPanel getResultPanel()
    {
        return UserTabFactory.createResultPanel(this);
    }

    /**
     * @return the state of the current tab.
     */
    public TaskState getCurrentTabState()
    {
        return getTabState(tabs.getActiveContainer());
    }

    /**
     * @return the state of the selected tab in the given container.
     */
    public TaskState getTabState(final TabContainer tabFolder)
    {
        return TabActions.getState(this, tabFolder);
    }

    public void applyTheme()
    {
        SyncState.apply(this);
    }

    /**
     * Open the selected collection in the Stats tab
     */
    StatsTab openTableStats()
    {
        final TreeItem[] selections = mainLayout.getAiHelperContainer().getSelectedItems();
        if (isEmptySelection(selections))
            return null;

        // Only the first selected tree item is used; further selections are ignored.
        final Object data = selections[0].getData();
        if (data instanceof CollectionTarget)
        {
            final CollectionTarget group = (CollectionTarget) data;
            // Hidden collections open no stats tab.
            if (group.isHidden())
            {
                return null;
            }

            final ContainerNode database = group.getDatabase();
            final Connection connection = group.getConnection();

            // Ask the TableStatsFactory to create a new "tab" in the application
            final StatsTab tableStatsPanel = TableStatsFactory.create(tabs.getActiveContainer(), this,
                connection);
            TabOpener.open(this, "Stats: " + database.getName() + "." + group.getName(), tableStatsPanel);
            // Show the selected collection in the view
            tableStatsPanel.setDatabase(database.getName());
            tableStatsPanel.setCollection(group.getName());
            tableStatsPanel.refresh();

            return tableStatsPanel;
        }

        return null;
    }

    /**
     * Open the selected database in the Query Profiler tab
     */
    QueryProfilerTab openQueryProfiler()
    {
        final TreeItem[] selections = mainLayout.getAiHelperContainer().getSelectedItems();
        // The feature prompt comes before the selection check. Declining it returns null without
        // the "Select database" message.
        if (!AppRuntime.promptForFeature(getShell(), Feature.QUERY_PROFILER))
            return null;

        if (isEmptySelection(selections))
        {
            MessageDialogs.showInfoMessage(getTreePanel().getTree().getShell(), "Select database",
                "Please select a database in the connection tree in the left-hand pane.");
            getTreePanel().getTree().getShell().setFocus();
            return null;
        }

        final Object data = selections[0].getData();
        final ContainerNode database;

        if (data instanceof ContainerNode)
        {
            database = (ContainerNode) data;
        }
        else if (data instanceof GroupNode)
        {
            final GroupNode folder = (GroupNode) data;
            database = folder.getContainer();
        }
        else if (data instanceof CollectionTarget)
        {
            final CollectionTarget collection = (CollectionTarget) data;
            database = collection.getDatabase();
        }
        else
        {
            MessageDialogs.showInfoMessage(getTreePanel().getTree().getShell(), "Select database",
                "Please select a database in the connection tree in the left-hand pane.");
            getTreePanel().getTree().getShell().setFocus();
            return null;
        }

        if (database.isUnavailable())
            return null;

        final Connection connection = database.getConnection();

        // Create a new tab to hold the Query Profiler view.
        final TabContainer tabFolder = tabs.getActiveContainer();
        final ClosableTab item2 = tabs.createTab(tabFolder);
        item2.setShowClose(true);

        final QueryProfilerTab queryProfiler = QueryProfilerTab.create(tabFolder, connection, database.getName(), item2);
        // The create call can dispose the tab item. In that case the item is never given the
        // control or added.
        if (SwtUtils.isDisposed(item2))
            return null;
        
        item2.setControl(queryProfiler);
        queryProfiler.updateTitle();
        tabs.addTab(item2);
        return queryProfiler;
    }

    /**
     * Open the selected database in the Database Stats tab
     */
    StatsTab openStats()
    {
        final TreeItem[] selections = mainLayout.getAiHelperContainer().getSelectedItems();
        if (isEmptySelection(selections))
            return null;

        final Object data = selections[0].getData();
        final ContainerNode database;

        if (data instanceof ContainerNode)
        {
            database = (ContainerNode) data;
        }
        else if (data instanceof GroupNode)
        {
            final GroupNode folder = (GroupNode) data;
            database = folder.getContainer();
        }
        else if (data instanceof CollectionTarget)
        {
            final CollectionTarget collection = (CollectionTarget) data;
            database = collection.getDatabase();
        }
        else
        {
            return null;
        }

        if (database.isUnavailable())
            return null;

        final Connection connection = database.getConnection();

        // Ask the QueryStatsFactory to create a new "tab" in the application
        final StatsTab databaseStatsPanel = QueryStatsFactory.create(tabs.getActiveContainer(), this,
            connection);
        TabOpener.open(this, "Stats: " + database.getName(), databaseStatsPanel);


        // Show the selected database in the view
        databaseStatsPanel.setDatabase(database.getName());
        databaseStatsPanel.refresh();

        return databaseStatsPanel;
    }

    /**
     * Open the selected database in the All Stats tab
     */
    StatsTab openAllStats()
    {
        final TreeItem[] selections = mainLayout.getAiHelperContainer().getSelectedItems();
        if (isEmptySelection(selections))
            return null;

        final Object data = selections[0].getData();
        final ContainerNode database;

        // Unlike openStats, only a database node is accepted here; group and collection nodes
        // return null.
        if (data instanceof ContainerNode)
            database = (ContainerNode) data;
        else
            return null;

        if (database.isUnavailable())
            return null;

        final Connection connection = database.getConnection();

        // Ask the AllStatsFactory to create a new "tab" in the application
        final StatsTab allStatistics = AllStatsFactory.create(tabs.getActiveContainer(), this,
            connection);
        TabOpener.open(this, "All Stats: " + database.getName(), allStatistics);

        // Show the selected database in the view
        allStatistics.setDatabase(database.getName());
        allStatistics.refresh();
        return allStatistics;
    }

    /**
     * Open the current operations tab
     *
     * @param tabFolder the tab folder to open the tab in.
     * @param leaf the target collection.
     */
    TaskMonitorView openCurrentOps(final TabFolder tabFolder,
                                 final DocumentLocation leaf)
    {
        final TabContainer tabs1 = tabFolder.getActiveContainer();
        // Without an active container nothing is created.
        if (tabs1 == null)
            return null;
        
        final TaskMonitorView currentOpsPanel = TaskMonitorView.create(tabs1, this, leaf.getConnection(),
            leaf.getDatabase(), leaf.getCollection());
        
        final ClosableTab item2 = tabFolder.createTab(tabs1);
        item2.setShowClose(true);
        item2.setText("Current Operations");
        item2.setControl(currentOpsPanel);
        tabFolder.addTab(item2);
        // Refresh runs after the tab is added, so the panel loads its data once it is in the
        // folder.
        currentOpsPanel.refresh();
        Telemetry.INSTANCE.logOpenedCurrentOps();
        return currentOpsPanel;
    }

    /**
     * Open the properties tab of the given index
     */
    StatsTab openIndexProperties(final Object data)
    {
        PropertiesTab indexStatsTab = null;

        // Any data other than an IndexNode returns null without opening a tab.
        if (data instanceof IndexNode)
        {
            final IndexNode index = (IndexNode) data;
            final CollectionTarget collection = index.getGroup().getNode();

            indexStatsTab = TabOpener.open(new IndexPropertiesTabCreator(
                this, "Index Properties: " + index.getIndexName(), collection.getConnection(),
                index.getDatabase(), index.getCollection(), index.getIndexName()));
            
            // Show the selected collection in the view
            indexStatsTab.setDatabase(collection.getDatabaseName());
            indexStatsTab.setCollection(collection.getName());
            indexStatsTab.refresh();
        }

        return indexStatsTab;
    }

    /**
     * Open the selected index in the properties tab
     */
    StatsTab openSelectedIndexProps()
    {
        final TreeItem[] selections = mainLayout.getAiHelperContainer().getSelectedItems();
        if (isEmptySelection(selections))
            return null;

        final Object data = selections[0].getData();

        return openIndexProperties(data);
    }

    static boolean isEmptySelection(final TreeItem[] selections)
    {
        return TreeHelper.isEmpty(selections);
    }

    /**
     * Returns the class of the tab for the specified folder.
     * @param server the tab folder to check.
     * @return the tab's class.
     */
    public Class getTabClass(final TabFolder server)
    {
        return TabRegistry.getTabClass(server);
    }

    /**
     * Returns the tab of the specified class for the specified folder.
     * @param server the tab folder to check.
     * @param clazz the tab class.
     * @return the tab.
     */
    Object getTabOf(final TabFolder server, final Class clazz)
    {
        return TabRegistry.getTabOf(server, clazz);
    }

    /**
     * Returns the docs view for the specified folder.
     * @param server the tab folder to check.
     * @return the docs view.
     */
    CollectionView getDocsView(final TabFolder server)
    {
        return TabRegistry.getDocsView(server);
    }

    // ================== Getters/Setters ======================
    public SettingsStore getSettingsStore()
    {
        return settingsStore;
    }

    public CacheStore getCacheStore()
    {
        return cacheStore;
    }

    public TreePanel getTreePanel()
    {
        return mainLayout.getAiHelperContainer();
    }

    public JobRunner getJobRunner()
    {
        return mainLayout.getJobRunner();
    }

    /** What the documents views of tabs run their background work with: the window's job runner. */
    public t3.utils.editor.TableEditorPage getDocumentsContext()
    {
        return this::getJobRunner;
    }

    /** The open tabs that follow renames and document changes made through the connection tree. */
    public t3.eldanex.gui.events.TabListenerRegistry getTabRegistry()
    {
        return tabListeners;
    }

    /** Brings the menus, toolbar and status up to date with the active tab after it changed its state. */
    public void refreshStatus()
    {
        refreshActiveTab();
    }

    public JobQueue getJobQueue()
    {
        return mainLayout.getJobQueue();
    }

    public void showOperationsPanel()
    {
        mainLayout.showOperations();
    }

    public void hideOperationsPanel()
    {
        mainLayout.hideOperationsSection();
    }

    public Optional getSelectionOptional()
    {
        return mainLayout.getSelectedOperation();
    }

    public void addDataChange(DataChange event)
    {
        dataHub.addDataChange(event);
    }

    public void setMongoApp(AppConnections mongoApp2)
    {
        mongoApp = mongoApp2;
    }

    public void setTreeInput(final List root)
    {
        mainLayout.getAiHelperContainer().getTreeViewer().setInput(root);
    }

    public void setTreeFocus(final boolean focus)
    {
        mainLayout.getAiHelperContainer().setFocused(focus);
    }

    // ================== sql node related methods ============================
    ListenableFuture connectAsync(final SqlConnection source)
    {
        final ConnectionManager connectionManager = ConnectionManager.getInstance();
        final ProgressDialog progressDialog = ProgressDialog.forShell(getShell());
        // The cancel listener is attached before the operation starts, so cancelling from the
        // dialog reaches the connection manager.
        progressDialog.addCancelListener((CancelListener) connectionManager::cancelConnect);
        progressDialog.setConnection(source);

        final ListenableFuture future = connectionManager.connect(source, ConnectionOperation.CONNECT,
            progressDialog);
        // A null future from runOperation is passed straight back to the caller as null.
        if (future == null)
            return null;
        
        // a null connection fails the returned future
        final SettableFuture settableFuture = SettableFuture.create();
        // The result is rewrapped so that a null client fails the returned future instead of
        // completing it with null.
        FutureHelper.addCallbacks(future, (Consumer<SqlClient>) connection1 ->
        {
            if (connection1 != null)
                settableFuture.set(connection1);
            else
                settableFuture.setException(new NullPointerException("Connection is null"));
        }, (Consumer<Throwable>) e -> settableFuture.setException(e)
        );
        
        return settableFuture;
    }
    
    public void openConnection(UUID connId, Consumer<SqlClient> result, Consumer<Throwable> callable)
    {
        // On a null or unknown id, the error consumer gets null rather than a throwable, and
        // result is never called.
        if (connId == null)
        {
            Logger.warn("Tried to open SQL Connection with null UUID.");
            callable.accept(null);
            return;
        }

        final SqlConnection source = (SqlConnection) ConnectionManager.getInstance().findConnection(connId);
        if (source == null)
        {
            Logger.warn("Tried to open SQL connection with an unknown UUID.");
            callable.accept(null);
            return;
        }

        FutureHelper.addCallbacks(connectAsync(source), result, callable);
    }

    public Navigator getNavigator()
    {
        return navigator;
    }

    /**
     * Reads the connections' data again (e.g. after an export changed it).
     */
    public void refreshData()
    {
        refreshDisplay();
    }

    public void refreshActiveTab()
    {
        refreshTab(tabs.getActiveContainer());
    }

    public void refreshTab(final TabContainer tabFolder) 
    { 
        AggregationNavigator.refresh(this, tabFolder);
    }

    public ExportTab openExportTab(final TabContainer tabFolder, final DocumentLocation db, final ExportRequest request)
    {
        return AggregationNavigator.open(this, tabFolder, db, request);
    }

    DocumentsTab openDocumentsTab(final String queryText, final String segue,
                                  final Connection connection)
    {
        final TabContainer tabFolder = tabs.getActiveContainer();
        final ClosableTab item2 = tabs.createTab(tabFolder);
        item2.setShowClose(true);
        item2.setTitle(StyledLabels.create(connection, queryText, segue, ObjectKind.BUCKET));
        final DocumentsTab documentsTab = DocumentsTab.create(tabFolder, this,
            connection, queryText, segue, item2);
        tabs.addTab(item2);
        return documentsTab;
    }

    /** The contents of the open tabs of all tab folders. */
    public Stream<Control> streamTabs()
    {
        return TabRegistry.streamTabs().map(tab -> tab.getControl());
    }

    public void showCollectionError(final Throwable e)
    {
        if (shell.isDisposed())
            return;
        
        MessageDialogs.showThrowableDialog(shell, "Collection operation failed", e);
    }

    public void runInCurrentTab(final String queryText)
    {
        runInTab(tabs.getActiveContainer(), queryText);
    }

    void runInTab(final TabContainer tabFolder, final String queryText)
    {
        AggregationNavigator.runIn(this, tabFolder, queryText);
    }

    public SqlTab runInDataTab(final TabContainer tabFolder,
                             final DocumentLocation db, final String segue)
    {
        return AggregationNavigator.runIn(this, tabFolder, db, segue);
    }

    public void openCodeInCurrentTab(String queryText)
    {
        openCodeTab(tabs.getActiveContainer(), queryText);
    }

    public void openCodeTab(TabContainer tabFolder, String queryText)
    {
        PanelOpener.openCode(this, tabFolder, queryText);
    }

    /**
     * Opens the aggregation editor on the collection selected in the tree (toolbar, menu, tree node
     * action); source names where it was asked for.
     */
    public void openNamedTab(final String source)
    {
        final List<CollectionTarget> selected = getTreePanel().getSelectedCollections();
        if (selected.isEmpty())
        {
            MessageDialogs.showInfoMessage(shell, "Select collection",
                "Please select a collection or view in the connection tree in the left-hand pane.");
            return;
        }
        final CollectionTarget target = selected.get(0);
        t3.eldanex.gui.aggregation.AggregationTab.open(this, tabs.getActiveContainer(), target.getConnection(),
            target.getDatabaseName(), target.getName(), source);
    }

    /** Opens an IntelliShell tab on the connection and database; with no connection, on the tree's selection. */
    public t3.eldanex.gui.intellishell.IntelliShellTab openShellOn(TabContainer tabFolder, Connection connection, String database)
    {
        return PanelOpener.openOn(this, tabFolder, connection, database);
    }

    public boolean openWithCallbacks(TabContainer tabFolder, Consumer successCallback,
            Consumer errorCallback, String queryText)
    {
        return PanelOpener.open(this, tabFolder,
            CallbackFunction.of(successCallback, errorCallback), queryText);
    }

    public void openWithFunction(TabContainer tabFolder, CallbackFunction function,
            String queryText)
    {
        PanelOpener.openFunction(tabFolder, function, queryText);
    }

    public TreeSectionBuilder getDataEvents()
    {
        return dataHub.getTreeEvents();
    }

    // tab changing
    public boolean revealNode(final ProjectNode object, final boolean focus)
    {
        final TreePanel treePanel = mainLayout.getAiHelperContainer();
        final Tree tree = treePanel.getTreeViewer().getTree();
        final TreeItem treeItem = ColumnResizeListener.findItem(tree.getItems(), object);
        // If the node has no item in the tree, selection and focus are left unchanged.
        if (treeItem == null)
            return false;

        // show item
        treeItem.setExpanded(true);
        // The item is expanded first, then scrolled into view and selected.
        tree.showItem(treeItem);
        tree.setSelection(treeItem);
        treePanel.setFocused(focus);

        return true;
    }
    
    public boolean hasConnection(Connection connection)
    {
        return ConnectionHelper.hasConnection(connection);
    }

    public void connectTo(Connection connection)
    {
        ConnectionHelper.connectTo(connection);
    }

    public void stopSession()
    {
        startupController.stopSession();
    }

    public void exportData(final ExportTarget exportConfig, final boolean document)
    {
        new ExportActions(mongoApp, mainLayout).export(exportConfig, document);
    }

    public void exportWithSettings(final TargetSettings settings, final List collections, final boolean configureMode)
    {
        new ExportActions(mongoApp, mainLayout).export(settings, collections, configureMode);
    }

    public void exportOptions(final ExportOptions options, final boolean configureMode)
    {
        new ExportActions(mongoApp, mainLayout).export(options, configureMode);
    }

    public void exportDocument(final ExportDocument options, final boolean configureMode)
    {
        new ExportActions(mongoApp, mainLayout).export(options, configureMode);
    }

    public void exportSql(final SqlExport options, final boolean configureMode)
    {
        new ExportActions(mongoApp, mainLayout).export(options, configureMode);
    }

    public void exportArchive(final ArchiveFile js, final boolean b) throws Exception
    {
        new ExportActions(mongoApp, mainLayout).export(js, b);
    }

    public void exportChart(final ScriptJob selectedScriptJob, final boolean configureMode)
    {
        new ExportActions(mongoApp, mainLayout).export(selectedScriptJob, configureMode);
    }

    /**
     * Imports into the connection: the import wizard asks for the format, then its tab opens.
     */
    public void importCollections(final UUID connectionId)
    {
        t3.utils.export.importer.ImportStarter.startFor(this, connectionId);
    }

    /**
     * Runs the import as an entry of the operations list (on this thread when synchronous).
     */
    public void runImportJob(final t3.utils.export.ImportJob job, final boolean synchronous)
    {
        job.execute(synchronous);
    }

    public void closeAllTabs()
    {
        tabs.closeAll();
    }

    public void releaseTabs()
    {
        tabs.release();
    }

    public void resetTabs(final boolean close)
    {
        // The manager is cleared before closeAll runs, and closeAll runs only when close is true.
        tabs.clear();
        if (close)
        {
            closeAllTabs();
        }
    }

    public void runShutdownTasks()
    {
        // Tabs close before the shutdown tasks run. Tasks run in the order they were first added.
        closeAllTabs();
        shutdownTasks.forEach((Consumer<Runnable>) Runnable::run);
    }

    public void addShutdownTask(Runnable shutdownTask)
    {
        // The set ignores a second add of the same task, so it runs once per shutdown.
        shutdownTasks.add(shutdownTask);
    }

    public void removeShutdownTask(Runnable shutdownTask)
    {
        shutdownTasks.remove(shutdownTask);
    }

    /**
     * Resets the window state, e.g. after the account was cleared.
     */
    public void restartApp()
    {
        // The session is stopped and shutdown tasks run before anything is refreshed, so the UI
        // rebuilds against the cleared account.
        stopSession();
        runShutdownTasks();

        connectionDialogs.getAllDialogs().forEach(menu -> ((MainMenu) menu).refreshEdition());

        getTreePanel().getTreeViewer().refresh();
        History.reset();
        mainLayout.setSectionsVisible(true);
        setEldeRex(FeatureFlag.TEAM_SHARING.isEnabled());
        // Runs on the common pool and is not awaited; the steps below do not wait for sharing to
        // restart.
        CompletableFuture.runAsync(() -> SharingService.INSTANCE.restart(0L));

        if (FeatureFlag.TEAM_SHARING.isEnabled())
        {
            InviteService.INSTANCE.resetInvites();
            startupController.startEldeRex();
        }
        // mongoApp must be set by this point; unlike closeConnections, there is no null check.
        mongoApp.reconnectAll();
    }

    /**
     * Enables or disables team sharing in the open bookmark tab, if any.
     */
    /**
     * Opens the Query Manager (the saved queries) in a tab, or shows it when it is already open.
     */
    public void openQueriesMenuItem_widgetSelected()
    {
        final Pair pair = getPairForClass(BookmarkTab.class);
        if (pair != null)
        {
            final ClosableTab open = (ClosableTab) pair.getFirst();
            open.getParent().setSelection(open);
            return;
        }
        final ClosableTab tab = adaptFunction(container -> BookmarkTab.create((Composite) container));
        if (tab != null)
        {
            tab.setText("Query Manager");
            tab.setImage(IconRegistry.getImage(IconKey.OpenQueryManager));
        }
    }

    public void setEldeRex(boolean visible)
    {
        final Pair pair = getPairForClass(BookmarkTab.class);
        // With no bookmark tab open, nothing changes.
        if (pair != null)
        {
            ((BookmarkTab) pair.getSecond()).setEldeRexEnabled(visible);
        }
    }
    
    // ================== layout related function ===================
    public SidebarComposite getLayout()
    {
        return mainLayout;
    }

    public boolean isLayoutDirty()
    {
        return mainLayout.isDirty();
    }

    public void setLayoutDirty(boolean dirty)
    {
        mainLayout.setDirty(dirty);
    }

    public OptionsPanelBase captureState()
    {
        final OptionsPanelBase result = new OptionsPanelBase(this);
        
        final PropertyBag properties = result.getProperties();
        // These keys must match those read in the restoring constructor. Weights are stored as
        // boxed lists so Ints.toArray can read them back.
        properties.put("window.openConnectionsTree.weights",
            Arrays.stream(splitter.getWeights()).boxed().collect(Collectors.toList()));
        properties.put("window.openConnectionsTree.expandedWeights",
            Arrays.stream(expandedWeights).boxed().collect(Collectors.toList()));
        properties.put("window.openConnectionsTree.treeViewWeights", mainLayout.getWeightsList());
        properties.put("window.openConnectionsTree.collapsed", mainLayout.isCollapsed());
        // minimized is saved from isOperationsHidden and poppedOut from isOperationsFocused. The
        // restore logic shows the panel only when both are false.
        properties.put("window.taskBar.minimized", mainLayout.isOperationsHidden());
        properties.put("window.taskBar.poppedOut", mainLayout.isOperationsFocused());
        properties.put("window.tabs", TabRegistry.saveTabs(tabs));

        return result;
    }

    // ================== start-up (called by the launcher) ===================

    private final WindowSession session = new WindowSession(this);
    private ServiceProvider serviceProvider;
    /** The saved tabs of the last session, opened again by initializeContents. */
    private List savedTabs;

    /**
     * Fills the window once its connections are set: the server tree shows the connection nodes,
     * then the window is laid out and opened, with the tabs of the last session when it was
     * restored.
     */
    public void initializeContents()
    {
        if (mongoApp != null)
            setTreeInput(mongoApp.getNodes());
        shell.layout(true, true);
        shell.open();
        if (savedTabs != null)
        {
            TabRegistry.restoreTabs(this, savedTabs);
            savedTabs = null;
        }
    }

    /**
     * Brings the window up to date with the licence in force: title and the menus of the edition.
     */
    public void refreshState()
    {
        updateTitle();
        for (Object menu : connectionDialogs.getAllDialogs())
            ((MainMenu) menu).refreshEdition();
    }

    public WindowSession getSession()
    {
        return session;
    }

    public void setServiceProvider(ServiceProvider serviceProvider)
    {
        this.serviceProvider = serviceProvider;
    }

    public ServiceProvider getServiceProvider()
    {
        return serviceProvider;
    }

    @Override
    public boolean isRestorable()
    {
        return true;
    }

    @Override
    public String getWindowKey()
    {
        // Must match the "AppWindow" lookup in getOrCreate for saved state to be found.
        return "AppWindow";
    }

    @Override
    public TabDescriptorBase getSavedState()
    {
        return captureState();
    }
}

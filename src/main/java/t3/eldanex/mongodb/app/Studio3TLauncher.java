/*
 * Boots and runs the desktop application's SWT user interface on the calling thread, then tears it
 * down when the main shell closes. run() fixes the startup order: it records the UI thread,
 * restores saved session state on a background future, creates the Display and main Shell, handles
 * license, login and encryption prompts, starts background services, and then pumps events until
 * the shell is disposed. All state lives in static fields (display, shell, main window,
 * controller, session and login flags) that the other static methods read, so they assume run()
 * has already set them. Background work hands UI updates back through SwtUtils.asyncExec, and
 * runWithPumping lets UI-thread callers offload a task while the event loop keeps running.
 */
package t3.eldanex.mongodb.app;

import com.google.common.base.Strings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.time.LocalDate;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Geometry;
import org.eclipse.jface.util.Policy;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.access.AccessManager;
import t3.access.SessionManager;
import t3.access.settings.AccessManagerSettings;
import t3.common.license.DisplayInfoProvider;
import t3.common.license.LicenseManager;
import t3.common.license.info.ExpiringLicenseInfo;
import t3.common.license.info.InstallationCheck;
import app.common.crash.CrashReporter;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.WindowHelper;
import t3.eldanex.gui.activation.ActivationWizard;
import t3.eldanex.gui.activation.NoActiveLicenseDialog;
import t3.eldanex.gui.chatGPT.AiSettings;
import t3.eldanex.gui.notifications.push.PushNotifications;
import t3.history.CollectionHistoryLoader;
import t3.history.CollectionHistoryStarter;
import t3.history.settings.CollectionHistory;
import t3.history.storage.local.files.CollectionHistoryFiles;
import t3.mcp.server.McpService;
import t3.utils.settings.mcp.McpSettings;
import t3.mongomcp.McpPaths;
import t3.mongomcp.MongoMcpInstaller;
import t3.services.api.ServiceProvider;
import t3.services.impl.ServiceProviderImpl;
import sharing.ResourcePositionCache;
import t3.n.cache.ResourceCache;
import t3.n.cache.SharedFolderCache;
import sharing.model.EventBus;
import t3.sharing.tracking.ChangeTracker;
import t3.tasks.TaskModelRegistry;
import t3.utils.tasks.background.TaskRunner;
import app.utils.AppDirectories;
import app.utils.AppRuntime;
import app.utils.FeatureFlag;
import app.utils.Localizer;
import app.utils.LoginRequirements;
import app.utils.NamedThread;
import app.utils.Platform;
import app.utils.TempFileCleaner;
import t3.utils.achievements.AchievementTracker;
import t3.utils.cleanup.BundleCleaner;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionManagerHolder;
import app.utils.connman.ConnectionPasswordStore;
import t3.utils.connman.version.PlainVersion;
import app.utils.gui.FontSettings;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.notify.BusyIndicator;
import t3.utils.gui.dialogs.notify.Notification;
import t3.utils.gui.dialogs.notify.NotificationCenter;
import t3.utils.gui.dialogs.notify.NotificationType;
import t3.utils.gui.dialogs.license.LicenseDialog;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;
import t3.utils.gui.auth.prefs.EncryptionSettingsPage;
import t3.utils.gui.settings.tree.LicenseDialogFeature;
import t3.utils.gui.eula.EulaChecksum;
import t3.utils.gui.eula.EulaLoader;
import t3.utils.gui.modal.DialogImage;
import t3.utils.gui.modal.ModalDialog;
import t3.utils.gui.theming.Theme2;
import t3.utils.online.updates.UpdateManager;
import t3.utils.security.EncryptionAlgorithm;
import t3.utils.security.ui.ShellRegistry;
import t3.utils.services.SessionStateManager;
import t3.utils.services.UpdateServices;
import t3.utils.settings.AppSettings;
import t3.utils.settings.session.ProductSession;
import t3.utils.settings.product.ProductSettings;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.monitor.ResourceMonitorDisplay;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.telemetry.Telemetry;
import t3.utils.telemetry.TelemetryCore;
import t3.utils.telemetry.TelemetryFileLogger;
import t3.utils.typescript.TypeScriptEngine;
import app.pii.ScanServices;

/**
 * Static-only launcher; every field below is shared across the startup, login, session and
 * shutdown helpers and is written only on the UI thread.
 */
public class Studio3TLauncher {

    /**
     * True only while showLoginDialog has its modal open, reset in its finally block even if
     * open() throws.
     */
    private static boolean loginDialogOpen;
    /**
     * Created in initializeMainWindow and disposed in shutdown, so it is null before the main
     * window is initialised.
     */
    private static AppConnections appController;
    /**
     * Captured first in run(); the uncaught-exception handler and runWithPumping compare threads
     * against it to tell UI work from background work.
     */
    private static Thread uiThread;

    private static Display display;
    private static Shell mainShell;
    private static AppWindow mainWindow;

    /**
     * Whether the session was already active on the first refreshSessionState call; it keeps that
     * first reading even after the launcher activates the session.
     */
    private static boolean sessionActive;
    /**
     * Makes the session probe and the activation in refreshSessionState happen at most once per
     * process.
     */
    private static boolean sessionChecked = false;

    /**
     * Exit status used both by the normal System.exit in shutdown and by the watchdog's forced
     * halt.
     */
    private final static int

        defaultExitCode = 0;

    static {
        // Runs when the class loads, so the Bouncy Castle JCE provider is registered before run()
        // or any encryption code uses it.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Must be called on the thread that will own the Display, because that thread becomes uiThread
     * and runs the event loop until the main shell is disposed.
     */
    public static void run() {
        uiThread = Thread.currentThread();
        installExceptionHandler();
        AppRuntime.initialize();
        // Session restore runs in parallel with display creation and is joined further down,
        // before anything reads the SessionStateManager instance.
        CompletableFuture<Void> restoreOperation = restoreStateAsync();
        startTypeScriptEngine();
        // Engine shutdown goes through the launcher's own hook list, which shutdown() runs
        // explicitly before disposing the display.
        AppRuntime.addShutdownHook(Studio3TLauncher::stopTypeScriptEngine);
        // The application name is set before createDisplay builds the Display.
        configureAppName();
        Theme2.instance.setTheme(AppSettings.getInstance().getTheme());
        ResourceMonitorDisplay resourceMonitorDisplay = createDisplay();
        Theme2.instance.apply(display);
        logDpi(display);
        checkForcedCrash();
        FontSettings.applyEditorFontConfig();
        mainShell = new Shell(display, SWT.SHELL_TRIM);
        ShellRegistry.register(mainShell);
        installMongoMcp();
        startAccessManager();
        applyStartupSettings();

        // startStateService and the cache event handlers use the SessionStateManager instance that
        // restoreStateAsync initialises, so they must not run before this join.
        restoreOperation.join();  // Ensure state restoration is complete before proceeding

        setupEventHandlers();
        showBusyIndicator();
        // The event bus starts off the UI thread; initializeMainWindow joins this future before
        // showing the login and wiring services.
        CompletableFuture<Void> startBackgroundJobs = startBackgroundServices();
        startStateService();
        ConnectionPasswordStore.INSTANCE.loadSharedResourcesSettings();
        disableWebViewDialog();
        // The main window exists only from here on, so mainWindow-dependent helpers
        // (refreshSessionState, error handlers, prefetch callback) must run after this line.
        mainWindow = AppWindow.getOrCreate(mainShell);
        ensureAppIdentifier();
        initializeMainWindow(startBackgroundJobs);
        showResourceMonitor(resourceMonitorDisplay);
        installErrorHandlers();
        prefetchAccessConnections();
        // An unexpected failure here, or refusing the encryption update, terminates the process
        // with status -1 before the startup dialogs appear.
        checkEncryptionUpdate();
        mainWindow.showStartupDialogs();
        checkLicenseExpiry();
        startTaskServices();
        startUpdates();
        System.setProperty("org.eclipse.swt.display.useSystemTheme", "false");
        startOldBundleCleaner();
        // Startup time is measured from the application class's recorded start time, not from
        // entry into run().
        Logger.info("Application startup took " + (System.currentTimeMillis() - Studio3TApp.startTime) + "ms");
        // The masking switch is passed as a supplier, so the feature flag is read each time
        // masking is checked rather than once at startup.
        ScanServices.setMaskingEnabled(() -> FeatureFlag.VIEWER_PII_MASKING.isEnabled());
        startCollectionHistoryServices();
        if (FeatureFlag.PUSH_NOTIFICATIONS.isEnabled()) {
            PushNotifications.start();
        }
        // Blocks until the main shell is disposed, whether by the user or by one of the display
        // error handlers.
        runEventLoop();
        shutdown(resourceMonitorDisplay);
    }

    private static void installExceptionHandler() {
        // Replaces the JVM-wide default handler: exceptions on the UI thread also go to the crash
        // reporter, while those on other threads are only logged.
        Thread.setDefaultUncaughtExceptionHandler((uncaughtThread, error) -> {
            if (uncaughtThread == uiThread) {
                CrashReporter.INSTANCE.handleCaughtException(error);
            }

            Logger.error(error, "Uncaught exception on thread {}",
                    uncaughtThread.getName());
        });
    }

    private static void configureAppName() {
        // On Windows a fixed identifier is used in place of the runtime app name.
        if (Platform.isWindows()) {
            Display.setAppName("ExampleVendor.ExampleApp");
        } else {
            Display.setAppName(AppRuntime.getAppName());
        }
    }

    private static ResourceMonitorDisplay createDisplay() {
        ResourceMonitorDisplay resourceMonitorDisplay = null;
        // In development mode the Display is created through a resource monitor so native SWT
        // resource use can be inspected later by showResourceMonitor.
        if (AppRuntime.isDevelopmentMode()) {
            resourceMonitorDisplay = new ResourceMonitorDisplay();
            display = resourceMonitorDisplay.getDisplay();
        } else {
            display = new Display();
        }
        Theme2.instance.apply(display);
        // Null outside development mode; shutdown and showResourceMonitor both check for null
        // before using it.
        return resourceMonitorDisplay;
    }

    private static void checkForcedCrash() {
        // Crashes on purpose only when the system property is exactly "true"; any other non-blank
        // value is ignored.
        if (StringUtils.isNotBlank(System.getProperty("3t.force-crash"))
                && System.getProperty("3t.force-crash").equals("true")) {
            throw new RuntimeException("Forced RuntimeException");
        }
    }

    private static void startAccessManager() {
        if (FeatureFlag.ACCESS_MANAGER.isEnabled()) {
            AccessManagerSettings.getInstance().load();
        }
    }

    private static void prefetchAccessConnections() {
        // Prefetch needs both the feature flag and an authenticated session; otherwise nothing is
        // started.
        if (!FeatureFlag.ACCESS_MANAGER.isEnabled()) return;
        if (!SessionManager.getInstance().isAuthenticated()) return;
        // Connections load on a common-pool thread so startup is not blocked; a failure is logged
        // and skips the UI update.
        CompletableFuture.runAsync(() -> {
            try {
                AccessManager.getInstance().loadConnections();
            } catch (Exception e) {
                Logger.error(e, "Failed to prefetch Access Manager connections at startup");
                return;
            }
            // The tree focus change is posted back to the UI thread because this lambda runs on a
            // background thread.
            SwtUtils.asyncExec(() -> {
                if (null != mainWindow) {
                    mainWindow.setTreeFocus(false);
                }
            });
        });
    }

    private static void showBusyIndicator() {
        // The busy indicator is shown early only when the login flow will open, so the user sees
        // progress while the rest of startup runs; showLoginIfNeeded or showLoginDialog hides it
        // again.
        if (shouldShowLogin()) {
            BusyIndicator.instance.setVisible(true);
        }
    }

    private static CompletableFuture<Void> startBackgroundServices() {
        CompletableFuture<Void> future = CompletableFuture.runAsync(EventBus.INSTANCE::start);
        // The bus's shutdown callback is registered in the launcher hook list that shutdown()
        // runs.
        AppRuntime.addShutdownHook(EventBus.INSTANCE::onApplicationShutdown);
        return future;
    }

    private static void startStateService() {
        // When session restore is disabled, the state just loaded by restoreStateAsync is
        // discarded before the manager starts.
        if (!ProductSession.getInstance().isSessionRestoreEnabled()) {
            SessionStateManager.getInstance().clear();
        }
        SessionStateManager.getInstance().start();
        AppRuntime.addShutdownHook(SessionStateManager.getInstance()::stop);
    }

    private static void checkEncryptionUpdate() {
        try {
            // Uses the display's active shell as the parent for the encryption dialog.
            checkEncryption(display);
        } catch (Exception e) {
            Logger.error(e, "Unexpected exception while updating the encryption.");
            System.exit(-1);
        }
    }

    private static void startUpdates() {
        UpdateServices.updater.start();
        // The update check is scheduled on the updater, so it runs after start() and is halted by
        // the stop hook at shutdown.
        UpdateServices.updater.schedule(UpdateManager.getInstance()::checkForUpdates);
        AppRuntime.addShutdownHook(UpdateServices.updater::stop);
    }

    private static void runEventLoop() {
        try {
            // Runs until the main shell is disposed; any Throwable from dispatch goes to the crash
            // reporter and ends the loop, after which run() proceeds to shutdown.
            while (!mainShell.isDisposed())
                pumpEvents();
        } catch (Throwable e) {
            CrashReporter.getInstance().handleCaughtException(e);
        }
    }

    /**
     * Upper bound for the graceful shutdown in milliseconds; 15_000 gives fifteen seconds.
     */
    private static final long shutdownTimeoutMs = 15_000;

    private static void shutdown(ResourceMonitorDisplay resourceMonitorDisplay) {
        // The watchdog starts before any cleanup, so if saving state, hooks or disposal hang for
        // more than shutdownTimeoutMs the JVM is halted with defaultExitCode without running JVM
        // shutdown hooks.
        new ShutdownWatchdog(shutdownTimeoutMs, () -> {
            Logger.warn("Graceful shutdown exceeded {} ms; forcing JVM termination.", shutdownTimeoutMs);
            Runtime.getRuntime().halt(defaultExitCode);
        }).start();
        // Session state is saved before the launcher hooks run, which include stopping the state
        // manager.
        SessionStateManager.getInstance().save();
        if (AppRuntime.isDevelopmentMode() && resourceMonitorDisplay != null) {
            resourceMonitorDisplay.stopMonitoring();
            resourceMonitorDisplay.disposeResources();
        }
        AppRuntime.runShutdownHooks();
        // appController is set in initializeMainWindow, so this assumes startup got at least that
        // far.
        appController.dispose();
        display.dispose();
        System.exit(defaultExitCode);
    }

    private static void startTaskServices() {
        // Tasks are loaded before they are scheduled, and both happen before the runner starts
        // executing them.
        TaskModelRegistry.getInstance().loadTasks();
        TaskModelRegistry.getInstance().scheduleTasks();
        TaskRunner.runner.start();
        AppRuntime.addShutdownHook(TaskRunner.runner::stop);
    }

    private static void disableWebViewDialog() {
        // Windows-only property set before the main window is created, so the missing-WebView
        // dialog of the SWT browser stays hidden.
        if (Platform.isWindows()) {
            System.setProperty("org.eclipse.swt.browser.DisableWebViewUnavailableDialog", "true");
        }
    }

    private static void initializeMainWindow(CompletableFuture<Void> future) {
        // Product settings are loaded before the controller is built, and the controller is
        // initialised before the window contents that depend on it.
        ProductSettings.getInstance().load();
        appController = new AppConnections(mainWindow);

        TempFileCleaner.cleanTempFiles();
        appController.initialize();
        mainWindow.initializeContents();


        startLocalMcpServer();


        // Wait until the background services have started
        future.join();

        // The login runs only after the event bus future has completed, and telemetry is
        // initialised after login so the license type it records reflects the outcome.
        showLoginIfNeeded();
        initializeTelemetry();

        InfoProviderRegistry.getInstance().initialize();
        ConnectionManager connectionManager = appController.getConnectionManager();
        // The connection manager is published globally before the service provider is built around
        // it.
        ConnectionManagerHolder.set(connectionManager);
        ServiceProvider serviceProvider = new ServiceProviderImpl(connectionManager);
        // Activation requests from services bring the main window to the front.
        serviceProvider.setActivationHandler(() -> WindowHelper.bringToFront(mainWindow, AppWindow.getShell()));
        mainWindow.setServiceProvider(serviceProvider);

        Logger.info("DPI resolution: " + " " + Display.getDefault().getDPI().y);

        // JFace status messages are routed to the logger: warnings and errors keep their
        // exception, every other severity is dropped.
        Policy.setLog(status -> {
            switch (status.getSeverity()) {
                case IStatus.WARNING:
                    Logger.warn(status.getException(), status.getMessage());
                    break;
                case IStatus.ERROR:
                    Logger.error(status.getException(), status.getMessage());
                    break;
                default:
                    break;
            }
        });
    }

    private static void installErrorHandlers() {
        // On an SWT error the selected tab of the active container is closed, the launcher hooks
        // run, the error is reported, and disposing the shell ends runEventLoop so shutdown
        // follows.
        display.setErrorHandler(error -> {
            ClosableTab closableTab = mainWindow.getTabFolder().getActiveContainer().getSelectedTab();
            if (closableTab != null && !closableTab.isDisposed()) {
                closableTab.dispose();
            }
            AppRuntime.runShutdownHooks();
            CrashReporter.getInstance().handleCaughtException(error);
            AppWindow.getShell().dispose();
        });
        // Runtime exceptions from event dispatch mark the window busy and dispose the shell, which
        // also ends the event loop.
        display.setRuntimeExceptionHandler(runtimeException -> {
            CrashReporter.getInstance().handleCaughtException(runtimeException);
            mainWindow.setBusy(true);
            AppWindow.getShell().dispose();
        });
    }

    /**
     * Restores last session state in background.
     */
    private static CompletableFuture<Void> restoreStateAsync() {
        return CompletableFuture.runAsync(() -> {
            // Development mode uses a separate state file, so debug runs and normal runs do not
            // read or overwrite each other's session.
            Path sessionFile =
                    AppDirectories.resolveAppDataFile(AppRuntime.isDevelopmentMode() ? "state.debug" : "state");
            StopWatch watch = StopWatch.createStarted();
            SessionStateManager.initialize(sessionFile);
            if (SessionStateManager.getInstance().hasRestoreFailed()) {
                // This runs on a background thread, so the error dialog is queued onto the UI
                // thread and appears once events are pumped.
                SwtUtils.asyncExec(() -> {
                    MessageDialog.openError(
                            AppWindow.getShell(),
                            "Could not restore last session",
                            "Studio 3T failed to read the saved state of your last session."
                                    + " This has most probably been caused by Studio 3T not terminating normally."
                                    + " Please excuse the inconvenience.");
                });
            }
            watch.stop();
            Logger.debug(
                    "Initializing state took {} ms",
                    watch.getTime(TimeUnit.MILLISECONDS)
            );
        });
    }

    /**
     * Starts the Collection History services and registers its encryption listeners.
     */
    private static void startCollectionHistoryServices() {
        if (CollectionHistory.isEnabled()) {
            // History starts only after its data has finished loading asynchronously; the size
            // warning and listeners below are set up without waiting for that load.
            new CollectionHistoryLoader()
                    .loadAsync()
                    .thenRun(() -> new CollectionHistoryStarter().start());
            showCollectionHistoryWarning();
            // All three encryption listeners are registered only when Collection History is
            // enabled.
            EncryptionSettingsPage.addListener(new ConvertListener());
            EncryptionSettingsPage.addListener(new ShutdownHandler());
            EncryptionSettingsPage.addListener(new PrivateStoreListener());
        }
    }

    private static void applyStartupSettings() {
        // Order matters: installation info is handled first, then the wait timeout is set and the
        // license validated, then a pending reset can trigger a second validation.
        applyLicenseMode();
        configureWaitTimeout();
        applyPendingReset();
    }

    private static void applyLicenseMode() {
        // Each install kind is handled once; after that, or for an upgrade whose check is not
        // required, the current installation info is stored and saved.
        if (AppRuntime.isNewInstallation() && !AppRuntime.isInstallationHandled()) {
            AppRuntime.handleNewInstallation();
        } else if (AppRuntime.isUpgradeInstallation() && !AppRuntime.isInstallationHandled()) {
            if ((new InstallationCheck(AppRuntime.getInstallationInfo())).isRequired()) {
                AppRuntime.handleUpgradeInstallation();
            }
        } else {
            AppSettings.getInstance().setInstallationInfo(AppRuntime.getInstallationInfo());
            AppSettings.getInstance().save();
        }
    }

    private static void configureWaitTimeout() {
        // An unvalidated license gets the longer wait of 10000 against 4000 for a validated one,
        // and validation runs right after the timeout is set.
        if (!AppRuntime.isLicenseValidated()) {
            InfoProviderRegistry.getInstance().setTimeout(10000);
        } else {
            InfoProviderRegistry.getInstance().setTimeout(4000);
        }

        AppRuntime.validateLicense();
    }

    private static void applyPendingReset() {
        // A pending reset is consumed (cleared) and followed by one extra validation only if the
        // license is still not validated.
        if (!AppRuntime.isLicenseValidated() && AppRuntime.hasPendingReset()) {
            AppRuntime.setPendingReset(false);
            AppRuntime.validateLicense();
        }
    }

    private static void checkEncryption(final Display display) {
        // Only settings still on AES-CBC trigger the prompt; the dialog is modal and defaults to
        // button 0.
        if (AppSettings.getInstance().getEncryptionAlgorithm().equals(EncryptionAlgorithm.AES_CBC)) {
            int result = MessageDialogs.showMessageDialog(
                    display.getActiveShell(),
                    "Encryption",
                    "To ensure your passwords and incremental execution states are securely stored, "
                            + "we have updated our encryption algorithm. Once updated, you will not be "
                            + "able to use them if you install version 2023.2 of Studio 3T or older.\n\n"
                            + "So that your data will be protected with our newest security encryption, "
                            + "you must update now to use Studio 3T.",
                    2,
                    new String[] {" Update encryption and continue ", "Exit Studio 3T"},
                    0);
            // Button 0 switches the stored algorithm to AES-GCM; any other result, including
            // closing the dialog, exits with status -1.
            if (result == 0) {
                AppSettings.getInstance().setEncryptionAlgorithm(EncryptionAlgorithm.AES_GCM);
            } else {
                System.exit(-1);
            }
        }
    }

    private static void showCollectionHistoryWarning() {
        try {
            // The directory size is measured twice: once in the size check and again here for the
            // message text.
            if (isCollectionHistoryTooLarge()) {
                String sizeString =
                        Localizer.formatSize(
                                FileUtils.sizeOfDirectory(CollectionHistoryFiles.directory.toFile()));
                String[] labels = new String[] {"Open Preferences", IDialogConstants.OK_LABEL};
                // The dialog can be remembered under the given key; choosing index 0, "Open
                // Preferences", opens the license/preferences dialog on the Collection History
                // page.
                if (MessageDialogs.showRememberableDialog(
                        getMainShell(),
                        "Collection History",
                        "Size of Collection History is "
                                + sizeString
                                + ". We recommend clearing this data or adjusting the clearing options in the Collection History preferences.",
                        2,
                        "CollectionHistoryInformationSizeOfFolderIsHuge",
                        labels,
                        0,
                        0)
                        == 0) {
                    LicenseDialog.open(
                            getMainShell(), LicenseDialogFeature.COLLECTION_HISTORY);
                }
            }
        } catch (Exception e) {
            // Any failure in measuring the folder or showing the dialog is logged and does not
            // interrupt startup.
            Logger.error(e);
        }
    }

    private static boolean isCollectionHistoryTooLarge() {
        // False when history is disabled or its directory does not exist, so no size is measured
        // then.
        if (CollectionHistory.isEnabled() && Files.exists(CollectionHistoryFiles.directory)) {
            long sizeOfFolder =
                    FileUtils.sizeOfDirectory(CollectionHistoryFiles.directory.toFile());
            // 1073741824 bytes is 1 GiB; for example a 1.5 GiB folder warns only if auto-clear is
            // off and the size warning has not been disabled.
            return !AppSettings.getInstance().isHistoryAutoClearEnabled()
                    && !AppSettings.getInstance().isHistorySizeWarningDisabled()
                    && sizeOfFolder > 1073741824L;
        }
        return false;
    }

    private static void startOldBundleCleaner() {
        // Cleanup runs on its own named thread and is not joined or tracked afterwards.
        new NamedThread(BundleCleaner.createTask(), "oldBundleCleaner").start();
    }

    public static boolean shouldShowLogin() {
        // Validates first when needed, so the license checks below see current data.
        if (!AppRuntime.isLicenseValidated()) {
            AppRuntime.validateLicense();
        }

        EulaChecksum checksum = EulaLoader.getInstance().getChecksum();
        // Login is required when there is no active license, the EULA checksum is invalid, or the
        // EULA with that checksum has not been accepted in this product session.
        return AppRuntime.getActiveLicense().isNone()
                || !checksum.isValid()
                || !ProductSession.getInstance().isEulaAccepted(checksum);
    }

    public static void showLoginIfNeeded() {
        if (shouldShowLogin()) {
            showLoginDialog();
        } else {
            BusyIndicator.instance.setVisible(false);
            BusyIndicator.instance.setFadeOutMs(250);
        }
        // The license dialog check runs whether or not the login dialog was shown.
        showLicenseDialogIfNeeded();
    }

    public static void showLoginDialog() {
        loginDialogOpen = true;
        BusyIndicator.instance.setVisible(true);
        refreshSessionState();
        ActivationWizard wizard = new ActivationWizard();
        // The dialog is built with the wizard both as content and as the final argument; its class
        // name says closing it exits the application.
        ModalDialog dialog = new ExitOnCloseDialog(
                mainShell, wizard, DialogImage.NONE,
                Platform.isWindows(),
                false, false, wizard);
        // Base size 646 by 394 is scaled for the display, and the same scaled values drive the
        // positioning below.
        int width = SwtUtils.scaleWidth(646), height = SwtUtils.scaleHeight(394);
        dialog.setSize(width, height);

        Rectangle shellBounds = AppWindow.getShell().getBounds();
        Point screenCenter = Geometry.centerPoint(shellBounds);
        // Horizontally centred on the main shell; vertically placed two thirds of its height above
        // the centre and clamped inside the shell, e.g. shell y 0, height 800, dialog height 394
        // gives min(400-262, 800-394) = 138, then max(0, 138) = 138.
        dialog.setLocation(
                screenCenter.x - (width / 2),
                Math.max(shellBounds.y, Math.min(screenCenter.y - (height * 2 / 3), shellBounds.y + shellBounds.height - height))
        );

        try {
            // Any result other than OK cancels the wizard and ends the process with status -1; the
            // finally block still resets the flag and indicator first.
            if (dialog.open() != Window.OK) {
                wizard.cancel();
                System.exit(-1);
            }
        } finally {
            loginDialogOpen = false;
            BusyIndicator.instance.setVisible(false);
            BusyIndicator.instance.setFadeOutMs(250);
        }
        // Revalidated after a successful login so the rest of startup sees the new license.
        AppRuntime.validateLicense();
    }

    public static void showLicenseDialogIfNeeded() {
        boolean isCommercial = AppRuntime.getLicenseType().isCommercial();
        boolean isTrial = AppRuntime.getLicenseType().isTrial();
        boolean isFree = AppRuntime.getLicenseType().isNone();

        // LoginRequirements decides from the trial, commercial and free flags plus whether the
        // edition status is invalid.
        boolean requiresLicenseWithoutChecks =
                LoginRequirements.isLicenseRequired(
                        isTrial, isCommercial, !AppRuntime.getEdition().getStatus().isValid(), isFree);
        if (requiresLicenseWithoutChecks) {
            refreshSessionState();
            NoActiveLicenseDialog dlg = new NoActiveLicenseDialog(AppWindow.getShell());
            handleLoginResult(dlg.open());
        }
    }

    private static void handleLoginResult(int code) {
        // Result code 2 logs the user out, revalidates, restarts the main window if one exists and
        // reopens the login dialog; every other code exits with status 0.
        if (code == 2) {
            InfoProviderRegistry.getAccountService().logUserOut();
            AppRuntime.validateLicense();
            AppWindow appWindow = AppWindow.getInstance();
            if (appWindow != null) {
                appWindow.restartApp();
            }
            showLoginDialog();
        } else {
            System.exit(0);
        }
    }

    public static boolean isLoginDialogOpen() {
        return loginDialogOpen;
    }

    public static void refreshSessionState() {
        // The session state is read only on the first call; later calls just refresh the window.
        if (!sessionChecked) {
            sessionActive = mainWindow.getSession().isActive();
        }
        mainWindow.refreshState();
        // An inactive session is activated once, on the first call, while sessionActive keeps
        // reporting the earlier reading.
        if (!sessionActive && !sessionChecked) {
            sessionChecked = true;
            mainWindow.getSession().activate();
        }
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    private static void checkLicenseExpiry() {
        // Returns at once when the installed version is later than the fixed version in
        // isBeforeCutoffDate.
        if (!isBeforeCutoffDate()) return;

        LicenseManager licenseManager = new LicenseManager();
        AppSettings settings = AppSettings.getInstance();

        LocalDate now = LocalDate.now();
        DisplayInfoProvider licenseInfo = licenseManager.getLicenseInfo();

        if (licenseInfo instanceof ExpiringLicenseInfo) {
            LocalDate expiryDate = ((ExpiringLicenseInfo) licenseInfo).getExpiryDate();
            if (AppRuntime.getLicenseType().isCommercial()
                    && Strings.isNullOrEmpty(settings.getExpiredLicenseNotice())
                    && expiryDate.isBefore(now)) {
            }
        }
    }

    private static boolean isBeforeCutoffDate() {

        // Versions equal to or older than the fixed version return true.
        if (AppSettings.getInstance().getInstalledVersion().isAfter(PlainVersion.of(2023, 4, 0))) return false;

        return true;
    }

    public static void showFreeEditionForm() {

        LocalDate now = LocalDate.now();
        NotificationCenter
                .instance
                .show(new Notification(NotificationType.INFO,
                        "Welcome to Studio 3T Free!",
                        "You have chosen the Free edition of Studio 3T! Could you please complete this short form? It would really help us improve Studio 3T. It will only take 1 minute.",
                        "Go to Form",
                        () -> {
                            Program.launch("https://share.hsforms.com/FORM_ID_PLACEHOLDER");
                        },
                        true));

        // The date is stored as day-month-year without zero padding, so the fifth of March gives
        // "5-3-" followed by the year; settings are saved right away.
        AppSettings.getInstance().setFreeFormShownDate(
                now.getDayOfMonth() + "-" + now.getMonthValue() + "-" + now.getYear());
        AppSettings.getInstance().save();
    }

    private static void pumpEvents() {
        // readAndDispatch returns false when the queue is empty, and sleep then blocks until a new
        // event or a wake() call.
        if (!display.readAndDispatch()) {
            display.sleep();
        }
    }

    /**
     * With a stop flag that is never set, a UI-thread caller keeps pumping events until the task
     * finishes; off the UI thread the task simply runs inline.
     */
    public static void runOnUiThread(Runnable task) {
        runWithPumping(task, new AtomicBoolean(false), Thread.NORM_PRIORITY);
    }

    /**
     * Executes the given task on background thread while using SWT event pumping.
     */
    public static void runWithPumping(
            Runnable task,
            AtomicBoolean stop,
            int actionThreadPriority
    ) {
        // Off the UI thread there is no event loop to keep alive, so the task runs synchronously
        // on the caller.
        if (Thread.currentThread() != uiThread) {
            task.run();
        } else {
            AtomicBoolean done = new AtomicBoolean(false);
            NamedThread actionThread =
                    new NamedThread(
                            () -> {
                                try {
                                    task.run();
                                } finally {
                                    // done is set in finally so pumping stops even when the task
                                    // throws; the queued wake() makes a sleeping pumpEvents return
                                    // and re-check the flags.
                                    done.set(true);
                                    SwtUtils.asyncExecOn(
                                            display,
                                            () -> {
                                                display.wake();
                                            });
                                }
                            },
                            "offload");
            actionThread.setPriority(actionThreadPriority);
            actionThread.start();
            // The loop ends when the caller sets stop, the task completes, or the thread dies; if
            // stop ended it, the still-running thread is interrupted below.
            while (!stop.get() && !done.get() && actionThread.isAlive()) {
                Studio3TLauncher.pumpEvents();
            }
            if (actionThread.isAlive()) actionThread.interrupt();
        }
    }

    private static void initializeTelemetry() {
        // The edition is mapped to a license-type string through the visitor, and that value is
        // set before telemetry is initialised.
        String licenseType = (String) AppRuntime.getEdition().accept(new LicenseTypeVisitor());
        Telemetry.INSTANCE.setAppVersion(AppRuntime.getBuildInfo().getVersion());
        Telemetry.INSTANCE.setLicenseType(licenseType);
        TelemetryCore.INSTANCE.initialize();
        // File logging of telemetry needs both development mode and the system property to be
        // present; its value is not checked.
        if (AppRuntime.isDevelopmentMode() && System.getProperties().containsKey("3t.logTelemetryToFile")) {
            TelemetryFileLogger.INSTANCE.initialize();
        }
        AchievementTracker.INSTANCE.initialize();
    }

    private static void ensureAppIdentifier() {
        // An identifier is created only when none is stored (null or empty), as full app name,
        // "$", build version, and saved at once.
        if (Strings.nullToEmpty(AppSettings.getInstance().getAppIdentifier()).isEmpty()) {
            AppSettings.getInstance()
                    .setAppIdentifier(AppRuntime.getEdition().getProduct().getFullAppName() + "$" + AppRuntime.getBuildInfo().getVersion());
            AppSettings.getInstance().save();
        }
    }

    private static void startTypeScriptEngine() {
        long startTimestamp = System.currentTimeMillis();

        TypeScriptEngine engine = TypeScriptEngine.getInstance();
        // Startup is asynchronous; the callback logs the elapsed time and starts warm-up only when
        // startup succeeded.
        engine.startAsync(
                (succeeded) -> {
                    long durationMillis = System.currentTimeMillis() - startTimestamp;
                    if (succeeded) {
                        Logger.info(
                                "Startup of TypeScriptEngine succeeded after " + durationMillis + "ms");

                        // Warms up the engine on a separate thread
                        NamedThread warmupThread = new NamedThread(() -> {
                            // Three warm-up cycles run in sequence on the warm-up thread, then
                            // completeWarmup marks the engine as warmed.
                            int warmupCycles = 3;

                            for (int i = 1; i <= warmupCycles; i++) {
                                Logger.debug("Warming up the TypeScriptEngine, cycle {}.", i);
                                long start = System.currentTimeMillis();
                                engine.warmUp();
                                Logger.debug("Warmup cycle {} completed, took {} ms.", i, System.currentTimeMillis() - start);
                            }
                            engine.completeWarmup();
                        }, "TypeScriptEngineWarmupThread");


                        warmupThread.start();
                    } else {
                        // A failed startup is logged at info level with the engine's stored
                        // failure.
                        Logger.info(
                                engine.getFailure(), "Startup of TypeScriptEngine"
                                        + " failed after "
                                        + durationMillis
                                        + "ms");
                    }
                });
    }

    private static void stopTypeScriptEngine() {
        long startTimestamp = System.currentTimeMillis();

        TypeScriptEngine engine = TypeScriptEngine.getInstance();
        // Registered as a launcher hook in run(); the shutdown is asynchronous, so the watchdog in
        // shutdown() does not wait for this callback.
        engine.shutdownAsync(
                (succeeded) -> {
                    long durationMillis = System.currentTimeMillis() - startTimestamp;
                    if (succeeded) {
                        Logger.info(
                                "Shutdown of TypeScriptEngine succeeded after " + durationMillis + "ms");
                    } else {
                        Logger.info(
                                engine.getFailure(), "Shutdown of TypeScriptEngine"
                                        + " failed after "
                                        + durationMillis
                                        + "ms");
                    }
                });
    }

    private static void logDpi(Display display) {
        // Nothing is logged without a display.
        if (display == null) return;
        Point dpi = display.getDPI();
        Logger.debug(String.format("DPI: %d %d", dpi.x, dpi.y));
    }

    public static Shell getMainShell() {
        return mainShell;
    }

    public static AppWindow getMainWindow() {
        return mainWindow;
    }

    private static void installMongoMcp() {
        // Installation runs only when the installer reports it is required and the platform is
        // aarch64 or Windows; failures are logged and startup continues.
        if (!shouldInstallMongoMcp()) return;
        try {
            String workspace = McpPaths.getInstallDirectory();
            MongoMcpInstaller installer = new MongoMcpInstaller(workspace);
            installer.install();
        } catch (Exception e) {
            Logger.error(e, "Mongo MCP server installation failed: {}", e.getMessage());
        }
    }

    private static void startLocalMcpServer() {
        // The local server starts only when AI settings are enabled and the MCP settings start it
        // on boot. On failure it logs and nothing else happens.
        if (!AiSettings.isEnabled() || !McpSettings.getInstance().isStartOnBoot()) return;

        // The server starts on its own named thread, so a slow start does not block window
        // initialisation.
        new NamedThread(() -> {
            try {
                boolean ok = McpService.getInstance().start();
                if (ok) {
                    Logger.info("Local MCP server started on {}", McpService.getInstance().getAddress());
                }
            } catch (Exception e) {
                Logger.error(e, "Failed to start local MCP server");
            }
        }, "MCP-Server-Startup").start();
    }

    private static boolean shouldInstallMongoMcp() {
        return MongoMcpInstaller.isInstallRequired()
                && (Platform.isAarch64() || Platform.isWindows());
    }

    private static void showResourceMonitor(ResourceMonitorDisplay resourceMonitorDisplay) {
        // The native resource monitor opens only in development mode, with a monitoring display
        // and the system property set; it is limited to the "t3." prefix.
        if (AppRuntime.isDevelopmentMode() && resourceMonitorDisplay != null && System.getProperty(
                "showSwtNativeResourceMonitor") != null) {
            final ResourceMonitorDisplay r = resourceMonitorDisplay;
            SwtUtils.asyncExec(() -> r.openMonitor(
                    AppWindow.getShell(),
                    Collections.singleton("t3.")));
        }
    }

    /**
     * Event handlers for the shared-folder, resource and position caches and the change tracker
     * are registered after session state is restored, before the main window is built.
     */
    private static void setupEventHandlers() {
        SharedFolderCache.INSTANCE.setupEventHandler();
        ResourceCache.INSTANCE.setupEventHandler();
        ResourcePositionCache.INSTANCE.setupEventHandler();
        ChangeTracker.INSTANCE.setupEventHandler();
    }
}

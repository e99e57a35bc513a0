/*
 * Starts the desktop application and offers a restart. main sets SWT and JNA system properties,
 * configures rolling-file logging and logs the version. It then exits with status 1 when the JVM
 * options load a Java agent or leave agent attachment enabled, or when the home directory is
 * unusable. Only past those checks does it load settings, run Bootstrap, stop enterprise-edition
 * runs with an upgrade dialog, start startup checks in the background and hand control to the
 * launcher. restartApplication closes the main shell and relaunches through Install4j only once
 * the shell is disposed.
 */
package t3.eldanex.mongodb.app;

import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;
import org.pmw.tinylog.labelers.CountLabeler;
import org.pmw.tinylog.policies.Policy;
import org.pmw.tinylog.policies.SizePolicy;
import org.pmw.tinylog.writers.ConsoleWriter;
import org.pmw.tinylog.writers.RollingFileWriter;

import t3.common.core.LicenseReport;
import t3.common.core.startup.Bootstrap;
import app.eldanex.gui.AppWindow;
import app.pii.PiiLog;
import t3.utils.gui.dialogs.StartupChecks;
import app.utils.AppDirectories;
import app.utils.AppRuntime;
import app.utils.FeatureFlag;
import app.utils.Platform;
import t3.utils.ai.AiHelperSupport;
import t3.utils.core.threads.ThreadRunner;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.install4j.Install4jHelper;
import t3.utils.persistence.PersistenceLogger;
import t3.utils.settings.SettingsManager;

public class Studio3TApp {

    /**
     * Set during class initialisation, before main runs; the field is public and not final.
     */
    public static long startTime = System.currentTimeMillis();

    static {
        // Registered in the static initialiser, so the BouncyCastle provider is available to every
        // security lookup made from main onwards.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The application entry point!
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Must be set before SWT creates its first Display; macOS turns SWT's auto-scaling off,
        // and other platforms use the integer200 mode.
        System.setProperty("swt.autoScale", Platform.isMac() ? "false" : "integer200");

        System.setProperty("jna.nosys", "true");

        configureLogging();

        VersionLogger.logVersion();

        // These are the JVM's own startup options, such as -javaagent or -XX flags, not the
        // program arguments passed to main.
        final List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        boolean isEnterpriseOrCued = shouldExitForAttach(arguments);
        if (isEnterpriseOrCued) {
            showStartupFailure(arguments);
            System.exit(1);
        }

        if (!checkUserHomeAccess()) {
            System.exit(1);
        }

        AppRuntime.storeInstallationDate();

        SettingsManager.initialize();
        SettingsManager.getInstance().load();

        Bootstrap.initialize();

        if (AppRuntime.isEnterpriseEdition()) {
            showUpgradeDialog();
            System.exit(-1);
        }

        // The checks run on a background thread, so the launcher below starts without waiting for
        // them.
        ThreadRunner.execute(() -> StartupChecks.verify());

        // Only the program arguments are searched here, unlike the JVM options checked above.
        if (Arrays.asList(args).contains("--log-licenses")) {
            org.pmw.tinylog.Logger.info(LicenseReport.describe());
        }

        Studio3TLauncher.run();
    }

    private static void showStartupFailure(List<String> arguments) {
        final List<String> javaAgents = arguments.stream().filter(arg -> arg.startsWith("-javaagent")).toList();

        String message;
        // Without an agent, the exit can only have been caused by the attach rule, so that message
        // is chosen.
        if (javaAgents.isEmpty()) {
            Logger.error("Virtual machine was started using -XX:-DisableAttachMechanism");
            message = "Illegal Virtual Machine option";
        } else {
            Logger.error("Java Agent found: " + javaAgents);
            message = "Attached Java Agents found";
        }

        // A Display is created only so the JFace dialog can open before any application window
        // exists, and it is disposed even if the dialog throws.
        Display display = new Display();
        try {
            MessageDialog.openError(null, AppRuntime.getName() + " - Failure", message);
        } finally {
            display.dispose();
        }
    }

    /**
     * Worked cases outside default versions: only -XX:+DisableAttachMechanism gives false and
     * startup continues; no attach option at all gives true, because attach is then not disabled;
     * having -XX:-DisableAttachMechanism as well as the plus form gives true; any -javaagent gives
     * true. In a default version the result is always false.
     */
    private static boolean shouldExitForAttach(List<String> arguments) {
        final boolean isJavaAgent = arguments.stream().anyMatch(arg -> arg.startsWith("-javaagent"));
        final boolean disableAttach = arguments.stream().anyMatch(arg -> arg.startsWith("-XX:+DisableAttachMechanism"));
        final boolean hasEnableAttach = arguments.stream().anyMatch(arg -> arg.startsWith("-XX:-DisableAttachMechanism"));

        // A Java agent, or an attach mechanism that is not disabled, stops the start; development versions are exempt
        return (isJavaAgent || !(disableAttach && !hasEnableAttach)) && !AppRuntime.isDefaultVersion();
    }

    public static void configureLogging() {
        final Path logFilePath = AppDirectories.resolveHomeFile("log.txt");
        if (logFilePath == null) {
            Logger.error("Unable to configure logging.");
            return;
        }

        // Reached only once a log path exists; a null path skips both this and the whole logging
        // setup.
        configureRoboLicense();

        // Keeps up to 10 backup files and rolls at 4 MiB (1024 * 1024 * 4 = 4,194,304 bytes) with
        // numbered labels; the listed classes log at INFO, while every other class follows
        // resolveLogLevel.
        final Configurator config = Configurator
                .defaultConfig()
                .writer(new RollingFileWriter(logFilePath.toString(), 10, new CountLabeler(), new Policy[]{new SizePolicy(1024 * 1024 * 4)}),
                        "{date:yyyy-MM-dd'T'HH:mm:ssZ} [{thread}] {class}.{method}()\\n{level}: {message}")
                .level(VersionLogger.class, Level.INFO)
                .level(PersistenceLogger.class, Level.INFO)
                .level(AppConnections.class, Level.INFO)
                .level(PiiLog.class, Level.INFO)
                .level(resolveLogLevel());

        // The same property also forces DEBUG in resolveLogLevel, so console output always comes
        // with the most detailed global level.
        if (System.getProperties().containsKey("3t.logToConsole")) {
            config.addWriter(new ConsoleWriter());
        }

        config.activate();
    }

    private static void configureRoboLicense() {
        if (FeatureFlag.ROBO.isEnabled() && !AppRuntime.isDefaultVersion()) {
            String key = AiHelperSupport.getLicenseKey();
            if (null != key) {
                AppRuntime.getAppManifest().setLicenseKey(key);
            }
        }
    }

    /**
     * Precedence: 3t.logToConsole forces DEBUG; otherwise a non-empty 3t.logLevel is upper-cased
     * and parsed, so "info" yields INFO; otherwise WARNING. A value that names no Level makes
     * valueOf throw IllegalArgumentException out of configureLogging.
     */
    private static Level resolveLogLevel() {
        if (System.getProperties().containsKey("3t.logToConsole")) {
            return Level.DEBUG;
        } else if (System.getProperties().containsKey("3t.logLevel") && !Strings.isNullOrEmpty(System.getProperty("3t.logLevel"))) {
            return Level.valueOf(System.getProperty("3t.logLevel").toUpperCase());
        } else {
            return Level.WARNING;
        }
    }

    private static void showUpgradeDialog() {
        String message =
                "It looks like you have a previously installed license key that is only recognized by newer versions of Studio 3T. "
                        + "Perhaps you downgraded to an older version?\n\n"
                        + "You will need to install one of the latest versions of Studio 3T for your license to work.";
        Display display = new Display(); // need to close this!
        // A plain SWT MessageBox on a throwaway shell, because no application window exists yet at
        // this point of startup.
        Shell shell = new Shell(display);
        MessageBox dialog = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
        dialog.setText("Update Studio 3T");
        dialog.setMessage(message);
        dialog.open();
        display.dispose();
    }

    /**
     * When AppDirectories has no home directory, one of two messages is built: the JVM reports no
     * user.home at all, or the application folder under it cannot be accessed, in which case that
     * folder's absolute path is shown.
     */
    private static boolean checkUserHomeAccess() {
        if (null == AppDirectories.getHomeDir()) {
            String error;
            if (System.getProperty("user.home") == null) {
                error = AppRuntime.getName() + " cannot determine the user's home directory.\n\n";
            } else {
                // home dir + app directory name
                Path appHome = Paths.get(System.getProperty("user.home"), AppDirectories.appDirName);
                error = AppRuntime.getName() + " cannot access directory '" + appHome.toAbsolutePath() + "'\n\n";
            }
            String message = error +
                    AppRuntime.getName() + " needs read/write access to this directory to store its user settings.";

            Display display = new Display();
            try {
                MessageDialog.openError(null, AppRuntime.getName() + " - Failure", message);
            } finally {
                display.dispose();
            }

            return false;
        }

        return true;
    }

    /**
     * Restarts Studio 3T using Install4j launch.
     */
    public static void restartApplication() {
        // Development versions only get a warning first; the close and the relaunch attempt below
        // still run for them.
        if (AppRuntime.isDefaultVersion()) {
            // Restart not fully supported in development versions. We're just going to close the app instead
            MessageDialogs.showWarningMessage(AppWindow.getShell(), "Dev version", "Restarting Studio 3T is not fully supported in development versions. It will now shutdown but you will need to restart it manually.");
        }

        try {
            AppWindow.getShell().close();

            // Closing the shell can be vetoed, so the relaunch happens only if the shell was
            // actually disposed; otherwise the application keeps running and nothing is
            // relaunched.
            if (AppWindow.getShell().isDisposed()) {
                Install4jHelper.launchApplication("2634", new String[]{"-Dinstall4j.keepLog=true"}, false, null);
            }
        } catch (IOException ex) {
            MessageDialogs.showErrorMessage(AppWindow.getShell(), "Failed to restart", "Studio 3T failed to restart, please try again later.");
        }
    }
}

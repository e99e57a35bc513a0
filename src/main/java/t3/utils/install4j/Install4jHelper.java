/*
 * Starts a launcher of the installation. It first tries install4j's ApplicationLauncher, found by
 * reflection, and when that class is not on the class path it starts the running Java command
 * again with extra JVM arguments. The fallback shares this process's standard streams and can wait
 * for the child and report its exit value through Callback.
 */
package t3.utils.install4j;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.pmw.tinylog.Logger;

/**
 * Starts a launcher of the installation. Installed builds start the launcher with the given id
 * through install4j's runtime when it is on the class path; otherwise (a build run from its class
 * files or jar) the current Java command is started again, with the extra JVM arguments added.
 */
public final class Install4jHelper {

    private static final String INSTALL4J_LAUNCHER = "com.install4j.api.launcher.ApplicationLauncher";

    /**
     * Told when the started application exits (only when waiting for it).
     */
    public interface Callback {
        void exited(int exitValue);
    }

    private Install4jHelper() {
    }

    /**
     * @param launcherId the install4j launcher id
     * @param arguments  extra JVM arguments, e.g. -Dname=value
     * @param wait       whether to wait until the started application exits
     * @param callback   told the exit value when waiting; may be null
     */
    public static void launchApplication(String launcherId, String[] arguments, boolean wait, Callback callback)
            throws IOException {
        // When install4j handles the launch, the callback is never told, because null is passed in
        // its place.
        if (launchWithInstall4j(launcherId, arguments, wait)) {
            return;
        }
        List<String> command = currentCommand(arguments);
        Logger.info("Starting launcher {} as {}", launcherId, command);
        // inheritIO lets the child write to this process's console; without wait, the method
        // returns right after the start.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (wait) {
            try {
                int exitValue = process.waitFor();
                if (callback != null) {
                    callback.exited(exitValue);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interrupted wait is reported as an
                // IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for the application", e);
            }
        }
    }

    private static boolean launchWithInstall4j(String launcherId, String[] arguments, boolean wait) throws IOException {
        try {
            // Looking the classes up by name needs no compile-time link to install4j; a missing
            // class sends the caller to the fallback, while any other reflection failure becomes
            // an IOException.
            Class<?> launcher = Class.forName(INSTALL4J_LAUNCHER);
            Class<?> callbackType = Class.forName(INSTALL4J_LAUNCHER + "$Callback");
            launcher.getMethod("launchApplication", String.class, String[].class, boolean.class, callbackType)
                    .invoke(null, launcherId, arguments, wait, null);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IOException("install4j could not start launcher " + launcherId, e);
        }
    }

    /**
     * The command line of this process with the extra JVM arguments put after the executable.
     */
    static List<String> currentCommand(String[] arguments) throws IOException {
        ProcessHandle.Info info = ProcessHandle.current().info();
        Optional<String> executable = info.command();
        // ProcessHandle may not know the command, and in that case there is nothing to relaunch.
        if (executable.isEmpty()) {
            throw new IOException("The command of the running program is unknown");
        }
        List<String> command = new ArrayList<>();
        command.add(executable.get());
        // Extra arguments go straight after the executable and before the original arguments, so
        // JVM options land ahead of the main class; for example, java -cp app.jar Main with -Dx=1
        // becomes java -Dx=1 -cp app.jar Main.
        if (arguments != null) {
            command.addAll(Arrays.asList(arguments));
        }
        info.arguments().ifPresent(args -> command.addAll(Arrays.asList(args)));
        return command;
    }
}

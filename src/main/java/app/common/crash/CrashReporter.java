/*
 * Turns a Throwable into a text crash report and writes it to log files in the app home directory,
 * along with a crash marker file that removeCrashFile deletes. handleCaughtException builds the
 * report in a shared buffer, touches the marker, overwrites or appends the last-crash log, appends
 * to the cumulative log, and then empties the buffer. getLastCrashReports reads the last-crash log
 * back, or returns an empty string when reading fails.
 */
package app.common.crash;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.AppDirectories;
import app.utils.AppRuntime;
import app.utils.Platform;

public enum CrashReporter {

    INSTANCE;

    /**
     * Reused across calls and emptied in the finally block after each report.
     */
    private StringBuffer crashReportBuffer = new StringBuffer(/* 1 MB */ 1024 * 1024);
    public static final String CRASH_OCCURRED_TAG = "Crash occurred";

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public String getLastCrashReports() {
        return readLastCrashReports();
    }

    public void handleCaughtException(Throwable error) {

        try {
            final String appVersion = AppRuntime.getAppManifest().getVersion();

            final String newLine = System.lineSeparator();
            crashReportBuffer.append(CRASH_OCCURRED_TAG).append(newLine);

            // Reported as false when no application window exists.
            final boolean shuttingDown = AppWindow.getInstance() != null
                    && AppWindow.getInstance().isExitRequested();
            crashReportBuffer.append("During application closing: ").append(shuttingDown).append(newLine);
            crashReportBuffer.append("Operating System: ").append(Platform.getOSInfoText()).append(newLine);
            crashReportBuffer.append("Orbit Studio version: ").append(appVersion).append(newLine);
            crashReportBuffer.append(new Date().toString()).append(newLine);
            crashReportBuffer.append(error.getClass().getName()).append(": ").append(error.getMessage()).append(newLine);
            for (StackTraceElement ste : error.getStackTrace()) {
                crashReportBuffer.append(ste.toString()).append(newLine);
            }

            String report = crashReportBuffer.toString();
            // Checked before the touch below: if the marker was left by an earlier crash, the new
            // report is appended to the last-crash log; if not, that log is overwritten with this
            // report alone.
            boolean exists = crashFile().toFile().exists();

            Logger.info("Creating crash file.");
            FileUtils.touch(crashFile().toFile());

            Logger.info("Writing crash report.");
            FileUtils.writeStringToFile(lastGlobalExLog().toFile(), report, Charset.defaultCharset(), exists);
            FileUtils.writeStringToFile(globalExLog().toFile(), report, Charset.defaultCharset(), /* append */ true);
        } catch (Throwable e) {
            // Any failure while reporting is printed to standard error and not rethrown, so the
            // handler itself raises no new error.
            System.err.println("Failed to write to global exception log");
            e.printStackTrace();
        } finally {
            crashReportBuffer.setLength(0);
        }
    }

    private String readLastCrashReports() {
        try {
            return FileUtils.readFileToString(lastGlobalExLog().toFile(), Charset.defaultCharset());
        } catch (IOException ignore) {
            return "";
        }
    }

    public boolean removeCrashFile() {
        try {
            // Returns true only when a marker existed and was deleted; a missing file or an I/O
            // error gives false.
            return Files.deleteIfExists(crashFile());
        } catch (IOException error) {
            Logger.error("Could not delete crash file.\n" + error.getMessage());
        }
        return false;
    }

    private Path globalExLog() {
        return AppDirectories.resolveHomeFile("global_exception.log");
    }

    private Path lastGlobalExLog() {
        return AppDirectories.resolveHomeFile("last_global_exception.log");
    }

    private Path crashFile() {
        return AppDirectories.resolveHomeFile("crash_file.txt");
    }
}

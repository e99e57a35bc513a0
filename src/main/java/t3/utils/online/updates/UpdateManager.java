/*
 * Runs the update cycle as a singleton: a check asks the server through fetchUpdate, offer shows
 * the fitting dialog on the UI thread, the dialogs call back into the choice methods, and
 * downloadUpdates fetches and starts the installer. The offered field links these steps, since the
 * choice and download methods act on whatever update was offered last. Postpones, skips and
 * scheduled versions live in UpdateSettings and survive restarts, while the next-start postpone
 * and the dialog guard live only in this instance. Network work runs off the UI thread and hands
 * every dialog to showOnUi.
 */
package t3.utils.online.updates;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.AppDirectories;
import app.utils.AppRuntime;
import app.utils.NamedThread;
import app.utils.Platform;
import t3.eldanex.gui.analytics.AnalyticsTracker;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.update.dialog.DownloadUpdateDialog;
import t3.utils.gui.update.dialog.MandatoryUpdateDialog;
import t3.utils.gui.update.dialog.SkipVersionUpdateDialog;

/**
 * Checks the update server for a newer version (on a schedule and from Help &gt; Check for
 * Updates), offers it in the update dialogs, remembers the user's choice (remind later, on next
 * start, skip this version) and downloads and starts the installer.
 * <p>
 * The check sends the running version and platform to the URL of {@link UpdateSettings} and reads
 * a JSON answer: {"updateAvailable": false} or {"updateAvailable": true, "version", "mandatory",
 * "releaseNotesUrl", "downloadUrl", "fileName"}.
 */
public class UpdateManager {

    /**
     * One day in milliseconds (86400000), added to the current time by remindMeLater.
     */
    static final long REMIND_LATER_DELAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Used as the client's connect limit and as the whole-request limit of the check; the
     * installer request sets only the connect limit.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private static final String TITLE = "Check for Updates";

    /**
     * Created eagerly; callers reach it through getInstance, so offered and the flags are shared
     * across the program.
     */
    private static final UpdateManager INSTANCE = new UpdateManager();

    /**
     * Redirect.NORMAL follows redirects except from https to http.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final AnalyticsTracker analytics = new AnalyticsTracker();

    /** The update offered last. */
    private volatile UpdateInfo offered;
    /** Set when the user postponed the update until the next start. */
    private volatile boolean remindOnNextStart;
    /**
     * Set only while a dialog from offer is inside its open() call, so an offer arriving meanwhile
     * shows nothing.
     */
    private volatile boolean dialogOpen;

    /**
     * Package-private, so outside this package the shared instance is the only one.
     */
    UpdateManager() {
    }

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    /** The version of the running program. */
    public String getCurrentVersion() {
        return AppRuntime.getAppManifest().getVersion();
    }

    // ------------------------------------------------------------------ checks

    /**
     * The scheduled check: runs an update scheduled for this start, else offers a newer version
     * unless automatic checks are off, the user postponed or skipped it. Errors are only logged.
     */
    public void checkForUpdates() {
        // Installations that cannot update stop here before any settings are read or changed.
        if (AppRuntime.getAppManifest().isUpdateUnsupported()) {
            Logger.info("Updates are not supported by this installation");
            return;
        }
        try {
            // A version scheduled for this start takes priority and bypasses the automatic-check
            // flag, the skip and the postpones.
            String scheduled = UpdateSettings.getScheduledVersion();
            if (scheduled != null) {
                UpdateInfo info = fetchUpdate();
                // Cleared only after a successful fetch, so a failed request keeps the schedule
                // for the next start, while a failed download does not.
                UpdateSettings.setScheduledVersion(null);
                // The server's newest version must be at least the scheduled one; example:
                // scheduled "2025.2" and offered "2025.3" compare to 1 and the newer one is
                // installed.
                if (info != null && UpdateInfo.compareVersions(info.version(), scheduled) >= 0) {
                    offered = info;
                    // offered is set first because downloadUpdates reads it; wait is false, so the
                    // download runs on its own thread and the user is still asked before the
                    // installer starts.
                    downloadUpdates("743", new String[]{"-q"}, false, UpdateTrigger.NEXT_START);
                }
                return;
            }
            // The next-start flag lives only in memory, and getRemindAfter is 0 when no postpone
            // is stored, so an unset time never blocks the check.
            if (!UpdateSettings.isAutomaticCheck() || remindOnNextStart
                    || System.currentTimeMillis() < UpdateSettings.getRemindAfter()) {
                return;
            }
            UpdateInfo info = fetchUpdate();
            if (info == null) {
                Logger.info("No update available; running version {}", getCurrentVersion());
                return;
            }
            // Mandatory updates ignore a skip; the skipped version is compared as exact text, so
            // "2025.1" does not match a skipped "2025.1.0".
            if (!info.mandatory() && info.version().equals(UpdateSettings.getSkippedVersion())) {
                Logger.info("Update {} was skipped by the user", info.version());
                return;
            }
            offer(info, UpdateTrigger.AUTOMATIC);
        } catch (IOException | RuntimeException e) {
            // Failures of the scheduled check go to the log and never to a dialog.
            Logger.warn(e, "Automatic update check failed");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The check the user asked for: offers a newer version even if skipped or postponed, or says
     * that the program is up to date, or shows why the check failed. Runs off the UI thread.
     */
    public void performManualUpdateCheck() {
        try {
            // Skip, postpones and the automatic-check flag are not consulted here, so they cannot
            // hide an update from the user.
            UpdateInfo info = fetchUpdate();
            if (info == null) {
                // From a background thread, showOnUi waits until the UI thread has run the
                // message.
                showOnUi(shell -> MessageDialogs.showInfoMessage(shell, TITLE,
                        "You are using the latest version of " + AppRuntime.getName() + " (" + getCurrentVersion() + ")."));
            } else {
                offer(info, UpdateTrigger.MANUAL);
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(e, "Update check failed");
            // The message names the URL actually used, which may come from the system property.
            showOnUi(shell -> MessageDialogs.showErrorWithThrowable(shell, TITLE,
                    "Could not check for updates at " + UpdateSettings.getServerUrl() + ".", e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Asks the update server for a version newer than the running one; null when there is none.
     */
    UpdateInfo fetchUpdate() throws IOException, InterruptedException {
        String url = UpdateSettings.getServerUrl();
        // Example: version 2025.1 on 64-bit Windows gives "version=2025.1&platform=windows-amd64",
        // with both values URL-encoded.
        String query = "version=" + encode(getCurrentVersion()) + "&platform=" + encode(platform());
        // A server URL that already carries a query gets the parameters appended with "&" instead
        // of a second "?".
        URI uri = URI.create(url + (url.contains("?") ? "&" : "?") + query);
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri).timeout(TIMEOUT)
                .header("Accept", "application/json").GET().build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, after redirects were followed, becomes an IOException for the
        // caller to log or show.
        if (response.statusCode() != 200) {
            throw new IOException("The update server answered " + response.statusCode() + " for " + uri);
        }
        JsonObject json;
        try {
            // Malformed JSON and answers that are not objects both throw runtime exceptions here;
            // they are rewrapped so callers see one IOException.
            json = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("The update server sent no valid update information", e);
        }
        // A missing flag counts as no update.
        if (!json.has("updateAvailable") || !json.get("updateAvailable").getAsBoolean()) {
            return null;
        }
        String version = string(json, "version");
        // A missing version, or one not newer than the running one, gives null; example: running
        // "2025.2" and offered "2025.1.5" compare negative.
        if (version == null || UpdateInfo.compareVersions(version, getCurrentVersion()) <= 0) {
            return null;
        }
        // mandatory is false when absent; the other fields may be null.
        return new UpdateInfo(version, json.has("mandatory") && json.get("mandatory").getAsBoolean(),
                string(json, "releaseNotesUrl"), string(json, "downloadUrl"), string(json, "fileName"));
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Missing keys and JSON nulls both give null; other values go through getAsString.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String encode(String value) {
        // A null value is sent as an empty string.
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }

    private static String platform() {
        // Every system that is neither Windows nor macOS reports as linux; the architecture comes
        // from the JVM, e.g. "macos-aarch64".
        String os = Platform.isWindows() ? "windows" : Platform.isMac() ? "macos" : "linux";
        return os + "-" + System.getProperty("os.arch");
    }

    /**
     * Shows the dialog for the update: an installer already downloaded for a mandatory update is
     * offered for installation, other mandatory updates for download, optional ones with the
     * choice to skip the version.
     */
    private void offer(UpdateInfo info, UpdateTrigger trigger) {
        // Set before the dialog shows because the dialogs' callbacks act on offered.
        offered = info;
        Logger.info("Update {} available (mandatory: {}, {} check)", info.version(), info.mandatory(), trigger.getLabel());
        showOnUi(shell -> {
            // Checked and set on the UI thread, so of two overlapping offers only the first shows
            // a dialog.
            if (dialogOpen) {
                return;
            }
            dialogOpen = true;
            try {
                // A mandatory update whose installer file already exists goes straight to
                // installation instead of download.
                if (info.mandatory() && Files.isRegularFile(installerFile(info))) {
                    new MandatoryUpdateDialog(this, info.releaseNotesUrl()).open();
                } else if (info.mandatory()) {
                    new DownloadUpdateDialog(this, info.releaseNotesUrl(), analytics).open();
                } else {
                    new SkipVersionUpdateDialog(this, info.releaseNotesUrl(), analytics).open();
                }
            } finally {
                // Cleared in finally so a dialog that throws does not block every later offer.
                dialogOpen = false;
            }
        });
    }

    /** The update offered last, or null. */
    public UpdateInfo getOfferedUpdate() {
        return offered;
    }

    // ------------------------------------------------------------------ the user's choices

    /** How often the offered update can still be postponed. */
    public int getRemindMeLaterCount() {
        // Reads offered once into a local so a concurrent offer cannot change it between the null
        // check and the lookup; with nothing offered the full limit of 3 is reported.
        UpdateInfo info = offered;
        return info == null ? UpdateSettings.REMIND_LATER_LIMIT : UpdateSettings.getRemindCount(info.version());
    }

    /**
     * Keeps the scheduled check silent for a day. Unless free, this uses up one of the postpones
     * of the offered update.
     */
    public void remindMeLater(boolean free) {
        usePostpone(free);
        // Stored in the settings, so the day of silence holds across restarts; the manual check
        // ignores it.
        UpdateSettings.setRemindAfter(System.currentTimeMillis() + REMIND_LATER_DELAY);
    }

    /**
     * Keeps the scheduled check silent until the program is started again. Unless free, this uses
     * up one of the postpones of the offered update.
     */
    public void remindMeOnNextStart(boolean free) {
        usePostpone(free);
        // Held only in memory, so a restart clears it.
        remindOnNextStart = true;
    }

    private void usePostpone(boolean free) {
        UpdateInfo info = offered;
        if (!free && info != null) {
            // Decrements the per-version count; setRemindCount clamps at 0, so 3 becomes 2, 1, 0
            // and then stays 0.
            UpdateSettings.setRemindCount(info.version(), UpdateSettings.getRemindCount(info.version()) - 1);
        }
    }

    /** The scheduled check no longer offers the offered version. */
    public void skipThisVersion() {
        UpdateInfo info = offered;
        if (info != null) {
            // Stored per version, so a newer version is offered again.
            UpdateSettings.setSkippedVersion(info.version());
        }
    }

    /** Installs the offered update when the program is started next. */
    public void scheduleUpdate() {
        UpdateInfo info = offered;
        if (info != null) {
            // checkForUpdates picks this up at the next start and downloads without the usual
            // settings checks.
            UpdateSettings.setScheduledVersion(info.version());
        }
    }

    /** Installs the offered update now: downloads its installer if needed and starts it. */
    public void update() {
        // Same installer arguments as the scheduled path, on a background thread with the manual
        // label.
        downloadUpdates("743", new String[]{"-q"}, false, UpdateTrigger.MANUAL);
    }

    // ------------------------------------------------------------------ download and install

    /**
     * Downloads the installer of the offered update (unless already downloaded) and, after the
     * user agreed, starts it with the installer arguments.
     *
     * @param applicationId the installer's updater application id, logged with the download
     * @param wait whether to download on the calling thread instead of a background thread
     */
    public void downloadUpdates(String applicationId, String[] installerArgs, boolean wait, UpdateTrigger trigger) {
        // Read once so the job downloads the update offered at call time even if a later check
        // replaces offered.
        UpdateInfo info = offered;
        if (info == null) {
            Logger.warn("No update to download");
            return;
        }
        Runnable job = () -> {
            try {
                // Reuses a finished installer file instead of downloading it again.
                Path installer = download(info);
                Logger.info("Update {} downloaded to {} (application {}, {})", info.version(), installer, applicationId, trigger.getLabel());
                showOnUi(shell -> {
                    if (MessageDialogs.confirmYesNo(shell, "Update Downloaded", "Version " + info.version()
                            + " was downloaded to\n" + installer + "\n\nStart the installer now?")) {
                        startInstaller(shell, installer, installerArgs);
                    }
                });
            } catch (IOException | RuntimeException e) {
                Logger.error(e, "Update download failed");
                showOnUi(shell -> MessageDialogs.showErrorWithThrowable(shell, "Download Update",
                        "Could not download version " + info.version() + ".", e));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        // With wait true the download and the prompt run on the caller; on the UI thread that
        // blocks it for the whole transfer.
        if (wait) {
            job.run();
        } else {
            new NamedThread(job, "downloadUpdates").start();
        }
    }

    private Path installerFile(UpdateInfo info) {
        // A blank file name falls back to "update-" plus the version plus ".bin".
        String name = StringUtils.defaultIfBlank(info.fileName(), "update-" + info.version() + ".bin");
        // getFileName keeps only the last element of the server's name, so "dir/setup.exe" becomes
        // "setup.exe" inside the updates folder.
        return AppDirectories.resolveAppDataFile("updates").resolve(Path.of(name).getFileName());
    }

    private Path download(UpdateInfo info) throws IOException, InterruptedException {
        Path target = installerFile(info);
        // A non-empty file counts as already downloaded; an empty one is fetched again.
        if (Files.isRegularFile(target) && Files.size(target) > 0) {
            return target;
        }
        if (StringUtils.isBlank(info.downloadUrl())) {
            throw new IOException("The update server names no download for version " + info.version());
        }
        // Creates the updates folder on first use.
        Files.createDirectories(target.getParent());
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(URI.create(info.downloadUrl())).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // Closes the unread body so the connection is released before the error is thrown.
            response.body().close();
            throw new IOException("The update server answered " + response.statusCode() + " for " + info.downloadUrl());
        }
        // The data goes to a ".part" sibling first and is moved into place once fully copied, so
        // an interrupted transfer leaves no file at the name the existence checks treat as
        // finished.
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        try (InputStream in = response.body()) {
            Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
        }
        // REPLACE_EXISTING overwrites an empty or leftover file at the target.
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    private void startInstaller(Shell shell, Path installer, String[] installerArgs) {
        try {
            String name = installer.getFileName().toString().toLowerCase();
            // .sh and .exe files, or any file already executable, run directly with the installer
            // arguments; other files go to the system's registered program, which gets no
            // arguments.
            if (name.endsWith(".sh") || name.endsWith(".exe") || Files.isExecutable(installer)) {
                // A freshly copied file may lack the execute bit; the result of setExecutable is
                // not checked.
                installer.toFile().setExecutable(true);
                List<String> command = new ArrayList<>();
                command.add(installer.toString());
                command.addAll(Arrays.asList(installerArgs));
                // The installer's output goes to this program's console streams, and the process
                // is not waited for.
                new ProcessBuilder(command).inheritIO().start();
            } else if (!Program.launch(installer.toString())) {
                // Program.launch returns false when no application is registered for the file
                // type.
                throw new IOException("No program is registered to open " + installer);
            }
            MessageDialogs.showInfoMessage(shell, "Update", "The installer of the update was started. Please close "
                    + AppRuntime.getName() + " when the installer asks for it.");
        } catch (IOException e) {
            // Only IOException is caught here; other failures propagate out of the UI job.
            MessageDialogs.showErrorWithThrowable(shell, "Update", "Could not start the installer " + installer + ".", e);
        }
    }

    // ------------------------------------------------------------------ UI

    /**
     * Runs the job on the UI thread with the main window's shell (or the active one), waiting for
     * it when called from another thread.
     */
    private static void showOnUi(java.util.function.Consumer<Shell> job) {
        Display display = Display.getDefault();
        Runnable run = () -> {
            // Prefers the main window's shell and falls back to the active shell, which may be
            // null when no window has focus.
            Shell shell = AppWindow.getShell();
            if (shell == null || shell.isDisposed()) {
                shell = display.getActiveShell();
            }
            job.accept(shell);
        };
        // On the UI thread the job runs at once; elsewhere syncExec blocks the caller until it
        // finishes.
        if (Display.getCurrent() != null) {
            run.run();
        } else if (!display.isDisposed()) {
            display.syncExec(run);
        }
    }
}

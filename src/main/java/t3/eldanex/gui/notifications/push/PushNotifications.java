/*
 * Polls a JSON list of news and turns each unseen entry into a notification. start() creates a
 * single background thread once; it first calls poll a minute later, then again six hours after
 * each run ends. poll reads the list from the configured or default URL and hands arrays to show.
 * show skips seen ids and shows the rest. It records their ids in the settings so each entry
 * appears only once, even across restarts.
 */
package t3.eldanex.gui.notifications.push;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

import app.platform.ServiceLocator;
import app.utils.NamedThread;
import t3.utils.gui.dialogs.notify.Notification;
import t3.utils.gui.dialogs.notify.NotificationCenter;
import t3.utils.gui.dialogs.notify.NotificationType;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/**
 * News from the vendor shown as notifications: the list at the URL of the system property
 * {@value #URL_PROPERTY} (a JSON array of {id, title, message, link}) is read a minute after start
 * and then every six hours; each notification is shown once.
 */
public final class PushNotifications {

    public static final String URL_PROPERTY = "3t.pushNotifications.url";
    static final String DEFAULT_URL = "https://vendor.example/api/notifications";
    /**
     * Settings key holding the set of ids already shown.
     */
    static final String SEEN = "pushNotifications.seen";
    /** The preference (Preferences &gt; Notifications) that switches the news off. */
    public static final String ENABLED = "pushNotifications.enabled";

    private static ScheduledExecutorService executor;

    private PushNotifications() {
    }

    /**
     * Synchronized and guarded by the executor field, so repeated calls start only one polling
     * thread.
     */
    public static synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(NamedThread.factory("push-notifications"));
        // With a fixed delay, the next poll starts 360 minutes after the previous one finishes, so
        // polls never overlap.
        executor.scheduleWithFixedDelay(PushNotifications::poll, 1, 6 * 60, TimeUnit.MINUTES);
    }

    static void poll() {
        // Turning the preference off skips the network read, but polling keeps running, so turning
        // it back on takes effect at the next run.
        if (!AppSettings.getInstance().prefs().getFlag(ENABLED, true)) {
            return;
        }
        String url = StringUtils.defaultIfBlank(System.getProperty(URL_PROPERTY), DEFAULT_URL);
        // Every failure is caught and only logged. If the task threw instead, the scheduled
        // executor would stop running it.
        try {
            JsonElement list = JsonParser.parseString(ServiceLocator.getUrlReader().readUrl(new URL(url)));
            if (list.isJsonArray()) {
                show(list.getAsJsonArray());
            }
        } catch (IOException | RuntimeException e) {
            Logger.debug("Push notifications not read from {}: {}", url, e.getMessage());
        }
    }

    private static void show(JsonArray list) {
        SettingsStore store = AppSettings.getInstance().prefs();
        // Copied into a new set, so the stored value is changed only through the put below.
        Set<String> seen = store.get(SEEN) == null ? new HashSet<>() : new HashSet<>(store.get(SEEN));
        boolean changed = false;
        for (JsonElement element : list) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String id = text(item, "id");
            // Entries without an id cannot be remembered, so they are never shown.
            if (id == null || seen.contains(id)) {
                continue;
            }
            String link = text(item, "link");
            // A missing message becomes empty text. Only entries with a link get a "Learn more"
            // action, which opens the link with the system's handler.
            NotificationCenter.INSTANCE.show(new Notification(NotificationType.INFO, text(item, "title"),
                    StringUtils.defaultString(text(item, "message")), link == null ? null : "Learn more",
                    link == null ? null : () -> Program.launch(link), true));
            seen.add(id);
            changed = true;
        }
        // Settings are written only when something new was shown.
        if (changed) {
            store.put(SEEN, seen);
            AppSettings.getInstance().save();
        }
    }

    private static String text(JsonObject item, String name) {
        // Missing or JSON-null fields give null. A non-primitive value makes getAsString throw,
        // which poll catches.
        return item.has(name) && !item.get(name).isJsonNull() ? item.get(name).getAsString() : null;
    }
}

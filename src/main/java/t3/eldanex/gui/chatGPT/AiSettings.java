/*
 * Gathers static helpers that the AI helper views share, with no state of their own. The enabled
 * checks are layered: isEnabled combines the preference with the policy block, and isAiEnabled
 * adds an API key for the selected provider. Other helpers build the prompt pieces: the task
 * sentence chosen by caller class name, the sampling options and the carrying over of choices
 * between scans. A further group tidies answers, and the rest deal with window size, monitor
 * bounds and re-encrypting the stored API keys.
 */
package t3.eldanex.gui.chatGPT;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;

import t3.eldanex.gui.chatGPT.model.CollectionKey;
import t3.eldanex.gui.chatGPT.model.PromptDataEntry;
import t3.eldanex.gui.schema.PageOptions;
import t3.eldanex.gui.schema.ScanMethod;
import t3.utils.ai.AiHelperSupport;
import t3.utils.connman.ai.AzureProviderConfig;
import t3.utils.connman.ai.ProviderConfig;
import t3.utils.crypto.CryptoKey;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.settings.AppSettings;
import t3.utils.settings.WindowState;
import t3.utils.settings.stores.AiPreferences;
import t3.utils.swt.tabs.DocumentTab;

/**
 * The AI helper's settings as its views read them (enabled, API key, how collections are sampled for the prompt,
 * the instructions per kind of tab) and helpers shared by the views.
 */
public final class AiSettings {

    /** Documents sampled from each collection to learn its fields for the prompt. */
    static final int SAMPLE_SIZE = 100;

    /**
     * Used on its own when no named tab is known and as the prefix of the popped-out window's
     * title.
     */
    private static final String TITLE = "AI Helper";

    private AiSettings() {
    }

    /** Switched on in Preferences and not blocked by the administrator's policy. */
    public static boolean isEnabled() {
        // Both conditions must hold; a policy block wins over a switched-on preference.
        return AiPreferences.getInstance().isAiHelperEnabled() && !AiHelperSupport.isAiHelperBlocked();
    }

    /** Enabled and an API key is set for the chosen service, so questions can be sent. */
    public static boolean isAiEnabled() {
        return isEnabled() && hasApiKey();
    }

    public static boolean hasApiKey() {
        AiPreferences prefs = AiPreferences.getInstance();
        // Only the provider currently selected in the preferences is checked, so a key saved for
        // another provider does not count.
        return prefs.getConfig(prefs.getSelectedProvider()).hasApiKey();
    }

    /** Streaming answers can be switched off with the system property {@code aiHelper.streaming.disabled}. */
    public static boolean isStreamingDisabled() {
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case; an unset or other value leaves streaming on.
        return Boolean.getBoolean("aiHelper.streaming.disabled");
    }

    /** Usage of the helper may be logged (telemetry is not disabled by policy). */
    public static boolean isLoggingEnabled() {
        return AiHelperSupport.isAvailable();
    }

    /** The popped-out window's title: "AI Helper - " and the tab the helper belongs to. */
    public static String getDisplayTitle(Object caller) {
        // A disposed tab or one with a blank display name falls back to the plain title.
        if (caller instanceof DocumentTab tab && !tab.isDisposed() && StringUtils.isNotBlank(tab.getDisplayName())) {
            return TITLE + " - " + tab.getDisplayName();
        }
        return TITLE;
    }

    /** The name under which the helper's use from this caller is logged. */
    public static String getCallerId(Object caller) {
        if (caller == null) {
            return "unknown";
        }
        // A Class argument is named by itself rather than as "Class", so passing AiHelpState.class
        // and passing an AiHelpState instance both give "AiHelpState".
        return caller instanceof Class<?> type ? type.getSimpleName() : caller.getClass().getSimpleName();
    }

    /** Same as {@link #getCallerId(Object)}, for an owner that may be a class. */
    public static String forOwner(Object owner) {
        return getCallerId(owner);
    }

    /**
     * The instructions that open the system prompt, by the kind of tab asking: an aggregation pipeline for
     * aggregation editors, a mongo shell script for IntelliShell and script editors, a find query otherwise. The
     * prompt data (collections and fields) follows it.
     */
    public static String getPromptPrefix(Class<?> callerClass) {
        // A null caller gives an empty name, which matches neither keyword test and so gets the
        // find-query task.
        String name = callerClass == null ? "" : callerClass.getSimpleName().toLowerCase();
        String task;
        // The aggregation test runs first, so a class named for example "PipelineScriptEditor"
        // counts as aggregation rather than script; "AggregationEditor" becomes
        // "aggregationeditor" and matches "aggregat".
        if (name.contains("aggregat") || name.contains("pipeline")) {
            task = "Write a MongoDB aggregation pipeline as a JSON array of stages in a ```json code block.";
        } else if (name.contains("shell") || name.contains("script")) {
            task = "Write a mongo shell script in a ```javascript code block.";
        } else {
            // the collection tab loads the answer as a shell find call (ResultsPanel.loadScriptQuery)
            task = "Write a MongoDB find query as a mongo shell script, db.collection.find(filter), in a ```javascript code block.";
        }
        return "You are a MongoDB assistant in a MongoDB GUI. " + task
                + " Use only the collections and fields described below; explain the query in one or two sentences.\n\n";
    }

    /** How each collection is sampled to learn its fields: a random sample of 100 documents. */
    public static PageOptions getPageOptions() {
        PageOptions options = new PageOptions();
        // The count comes from SAMPLE_SIZE, so changing that constant changes how many documents
        // each scan reads.
        options.setScanMethod(ScanMethod.RANDOM);
        options.setCount(SAMPLE_SIZE);
        return options;
    }

    /** Carries the user's earlier choices (collection selected, fields included) over to a rescanned entry. */
    public static void merge(PromptDataEntry entry, PromptDataEntry previous) {
        // The selection always comes from the previous entry; previous must not be null.
        entry.setSelected(previous.isSelected());
        for (PromptDataEntry.Field field : entry.getFields()) {
            // Fields are matched by path; a field new in this scan has no match and keeps whatever
            // included flag the rescan gave it.
            PromptDataEntry.Field old = previous.findField(field.getPath());
            if (old != null) {
                field.setIncluded(old.isIncluded());
            }
        }
    }

    /** Whether the scanned collection is the source panel's collection. */
    public static boolean matchesCollection(CollectionKey key, TaskPanelBase collection) {
        // Connection id, database and collection must all be equal; a null key or panel never
        // matches.
        return key != null && collection != null && Objects.equals(key.connectionId(), collection.getConnectionId())
                && Objects.equals(key.database(), collection.getDatabase())
                && Objects.equals(key.collection(), collection.getCollection());
    }

    /**
     * Tidies an answer for the query editor: a bare query is put into a code block, and with a single source
     * collection the placeholder {@code db.collection} is replaced by the real collection.
     */
    public static String formatResponse(String content, List<?> collections, String database, Object caller) {
        // A null answer becomes an empty string, which no wrapping rule touches.
        String answer = content == null ? "" : content.trim();
        // Only an answer with no code fence gets wrapped: "{ age: 1 }" becomes a json block, while
        // "db.users.find()" becomes a javascript block.
        if (!answer.contains("```") && (answer.startsWith("{") || answer.startsWith("[") || answer.startsWith("db."))) {
            answer = "```" + (answer.startsWith("db.") ? "javascript" : "json") + "\n" + answer + "\n```";
        }
        // The placeholder is replaced only when exactly one source is given and it is a
        // TaskPanelBase; with zero or several collections the answer stays as it is.
        if (collections != null && collections.size() == 1 && collections.get(0) instanceof TaskPanelBase only) {
            // For a collection named "users", "db.collection.find({})" becomes
            // "db.getCollection(\"users\").find({})"; getCollection also copes with names that are
            // not valid identifiers.
            answer = answer.replace("db.collection.", "db.getCollection(\"" + only.getCollection() + "\").");
        }
        return answer;
    }

    public static void saveWindowSize(WindowState state, int width, int height) {
        state.setSize(width, height);
    }

    /** The saved {width, height} of the window, or the defaults. */
    public static int[] loadWindowSize(WindowState state, int defaultWidth, int defaultHeight) {
        return state.getSize(defaultWidth, defaultHeight);
    }

    /** The client area of the monitor showing the point (the primary monitor when none does). */
    public static Rectangle getMonitorBounds(Display display, Point point) {
        // The first monitor whose full bounds contain the point wins, and its client area is
        // returned.
        for (Monitor monitor : display.getMonitors()) {
            if (monitor.getBounds().contains(point)) {
                return monitor.getClientArea();
            }
        }
        // A point outside every monitor, for example a window saved on a screen since unplugged,
        // falls back to the primary monitor.
        return display.getPrimaryMonitor().getClientArea();
    }

    /** Re-encrypts the stored API keys when the key store or master password changes. */
    public static void convertPasswords(CryptoKey oldKey, CryptoKey newKey) {
        // Each provider config is read, re-encrypted from oldKey to newKey and written back before
        // the settings are saved once at the end; a new provider config added here would need the
        // same three steps.
        AiPreferences prefs = AiPreferences.getInstance();
        ProviderConfig openAi = prefs.getOpenAiConfig();
        openAi.convertPasswords(oldKey, newKey);
        prefs.setOpenAiConfig(openAi);
        ProviderConfig claude = prefs.getClaudeAiConfig();
        claude.convertPasswords(oldKey, newKey);
        prefs.setClaudeAiConfig(claude);
        AzureProviderConfig azure = prefs.getAzureConfig();
        azure.convertPasswords(oldKey, newKey);
        prefs.setAzureConfig(azure);
        AppSettings.getInstance().save();
    }
}

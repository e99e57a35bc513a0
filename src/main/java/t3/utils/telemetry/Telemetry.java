/*
 * Turns each usage event into one log line. Every public log method names an event and its
 * properties, and record joins them with the version and licence type last set on the shared
 * INSTANCE. The setters may run at any time and from any thread; events recorded before them carry
 * empty values. Some methods wrap a user action (a supplier or a future) and record only after it
 * reports success. Lines begin with "Telemetry:", the prefix TelemetryFileLogger filters on.
 */
package t3.utils.telemetry;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.pmw.tinylog.Logger;

/**
 * Usage analytics facade. Events are recorded locally, as lines in the application log
 * ("Telemetry: event key=value ..."), together with the app version and licence type; nothing is
 * sent over the network.
 */
public final class Telemetry {

    /**
     * The single instance; the constructor is private, so all callers share its version and
     * licence values.
     */
    public static final Telemetry INSTANCE = new Telemetry();

    /**
     * Volatile so that a value set on one thread shows up in events recorded on another. Null is
     * stored as "", so lines never read "appVersion=null".
     */
    private volatile String appVersion = "";
    private volatile String licenseType = "";

    private Telemetry() {
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion == null ? "" : appVersion;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType == null ? "" : licenseType;
    }

    /**
     * Writes one event with its properties, given as alternating names and values.
     */
    private void record(String event, Object... properties) {
        // Example: record("openedTab", "tab", "index") writes "Telemetry: openedTab tab=index
        // appVersion=... licenseType=...".
        final StringBuilder line = new StringBuilder("Telemetry: ").append(event);
        // Walks the properties in name/value pairs. With an odd count the last name has no value
        // and is dropped; with none, only the event and the two trailing fields are written.
        for (int i = 0; i + 1 < properties.length; i += 2) {
            line.append(' ').append(properties[i]).append('=').append(format(properties[i + 1]));
        }
        line.append(" appVersion=").append(appVersion).append(" licenseType=").append(licenseType);
        Logger.info(line.toString());
    }

    private static String format(Object value) {
        // A long array would otherwise print as its type and hash, so its elements are listed
        // instead: {120, 45} becomes "[120, 45]". Any other value goes through String.valueOf, so
        // null prints "null".
        if (value instanceof long[] array) {
            return Arrays.toString(array);
        }
        return String.valueOf(value);
    }

    // Documents views

    public void logSwitchedViewType(Object from, Object to) {
        // Both view types are written through String.valueOf, so enum values appear by their
        // toString and null appears as "null".
        record("switchedViewType", "from", from, "to", to);
    }

    // AI helper

    public void logAiHelperOpened(String source) {
        record("aiHelperOpened", "source", source);
    }

    public void logAiHelperSettingsOpened(Object caller) {
        record("aiHelperSettingsOpened", "caller", caller);
    }

    public void logAiHelperAskQuestion(Object caller) {
        record("aiHelperAskQuestion", "caller", caller);
    }

    public void logAiHelperError(Object caller, String error) {
        record("aiHelperError", "caller", caller, "error", error);
    }

    public void logAiHelperGlobalOpened(String source) {
        record("aiHelperGlobalOpened", "source", source);
    }

    public void logAiHelperGlobalCommonErrorExplanationClicked(String exceptionType) {
        record("aiHelperGlobalCommonErrorExplanationClicked", "exceptionType", exceptionType);
    }

    public void logAiHelperGlobalNewConversation(String outcome, int conversationsBefore, int conversationsAfter) {
        // The counts go in as plain integers, so a line shows the change directly, e.g. before=3
        // after=4.
        record("aiHelperGlobalNewConversation", "outcome", outcome,
                "before", conversationsBefore, "after", conversationsAfter);
    }

    public void logAiHelperGlobalDeleteConversation(String outcome, int conversationsBefore, int conversationsAfter) {
        record("aiHelperGlobalDeleteConversation", "outcome", outcome,
                "before", conversationsBefore, "after", conversationsAfter);
    }

    public void logAiHelperGlobalEvictionPromptDecision(String decision, int conversations, int limit) {
        record("aiHelperGlobalEvictionPromptDecision", "decision", decision,
                "conversations", conversations, "limit", limit);
    }

    public void logAiHelperGlobalSwitchConversation(Object outcome, Object interactionSource, int conversations) {
        record("aiHelperGlobalSwitchConversation", "outcome", outcome, "source", interactionSource,
                "conversations", conversations);
    }

    public void logAiHelperGlobalRenameConversation(Object outcome) {
        record("aiHelperGlobalRenameConversation", "outcome", outcome);
    }

    public void logAiHelperGlobalDrawGraph(String text) {
        // Only the length of the text goes into the line, not the text itself; null counts as 0.
        record("aiHelperGlobalDrawGraph", "length", text == null ? 0 : text.length());
    }

    // Saved queries (bookmarks) and query history

    public void logBookmarkAdded(Object tabType, Object action) {
        record("bookmarkAdded", "tab", tabType, "action", action);
    }

    /**
     * Runs the add step (e.g. opens the add dialog) and records the event only when it reports
     * that a bookmark was added.
     *
     * @return whether the bookmark was added
     */
    public boolean logBookmarkAdded(Object tabType, Object action, BooleanSupplier addStep) {
        // The add step runs first, on the caller's thread. If it returns false or throws, no event
        // is written.
        final boolean added = addStep.getAsBoolean();
        if (added) {
            logBookmarkAdded(tabType, action);
        }
        return added;
    }

    public void logBookmarkApplied(Object tabType, Object openSource) {
        record("bookmarkApplied", "tab", tabType, "source", openSource);
    }

    public void logBookmarkEdited(Object tabType, Object action, Object status) {
        record("bookmarkEdited", "tab", tabType, "action", action, "status", status);
    }

    public void logBookmarkExecuted(String tabName, boolean modified) {
        record("bookmarkExecuted", "tab", tabName, "modified", modified);
    }

    public void logEditBookmarkOpened(Object tabType, Object action) {
        record("editBookmarkOpened", "tab", tabType, "action", action);
    }

    /**
     * Records that the edit dialog opened, and the edit's outcome once the edit completes.
     */
    public void logEditBookmarkOpenedAndBookmarkEdited(Object tabType, Object action, CompletableFuture<?> edit) {
        // The opened event is written at once, before the edit finishes; a null future yields only
        // that event.
        logEditBookmarkOpened(tabType, action);
        if (edit != null) {
            // The callback runs on whichever thread completes the future. A failed or cancelled
            // edit writes no edited event; otherwise the future's result becomes the logged
            // status.
            edit.whenComplete((status, error) -> {
                if (error == null) {
                    logBookmarkEdited(tabType, action, status);
                }
            });
        }
    }

    public void logHistoryItemApplied(Object tabType) {
        record("historyItemApplied", "tab", tabType);
    }

    // Collection history

    public void logCollectionHistoryEnabledForSpecificConnection() {
        record("collectionHistoryEnabledForConnection");
    }

    public void logCollectionHistoryEnabledViaPrefTabGlobally() {
        record("collectionHistoryEnabledGlobally");
    }

    public void logCollectionHistoryRestoreOperationInit(long documents) {
        record("collectionHistoryRestoreInit", "documents", documents);
    }

    // Connections and resources

    public void logColorCodeConnection() {
        record("colorCodeConnection");
    }

    public void logOpenedConnectionFromConnectionManagerList() {
        // Several methods share one event name and differ only in a fixed property, so every
        // openedConnection line can be grouped and told apart by its from value.
        record("openedConnection", "from", "connectionManagerList");
    }

    public void logOpenedConnectionFromQuickstartPage() {
        record("openedConnection", "from", "quickstartPage");
    }

    public void logOpenedConnectionFromMyConnectionResources() {
        record("openedConnection", "from", "myConnectionResources");
    }

    public void logOpenedMongoAtlasLinkFromQuickstartPage() {
        record("openedMongoAtlasLink", "from", "quickstartPage");
    }

    public void logRefreshServerResourcesClicked() {
        record("refreshServerResourcesClicked");
    }

    public void logCreateNewSharedFolder() {
        record("createNewSharedFolder");
    }

    public void logManageUserRoleForSharedFolderOpened() {
        record("manageUserRoleForSharedFolderOpened");
    }

    public void logUserRoleChangedForSharedFolder(boolean success, List<String> errorClasses) {
        // The list is written through its toString, e.g. "errors=[A, B]"; a null list prints
        // "errors=null".
        record("userRoleChangedForSharedFolder", "success", success, "errors", errorClasses);
    }

    public void logGitAddItemToRepo() {
        record("gitAddItemToRepo");
    }

    public void logGitRemoveItemFromRepo() {
        record("gitRemoveItemFromRepo");
    }

    // Tabs and tools

    public void logOpenedIndexTab() {
        // All the tab-opening methods log the same openedTab event with a different tab value.
        record("openedTab", "tab", "index");
    }

    public void logOpenedCurrentOps() {
        record("openedTab", "tab", "currentOperations");
    }

    public void logOpenedSqlImportTab() {
        record("openedTab", "tab", "sqlImport");
    }

    public void logOpenedMigrationFromSqlTab() {
        record("openedTab", "tab", "migrationFromSql");
    }

    public void logOpenedMigrationToSqlTab() {
        record("openedTab", "tab", "migrationToSql");
    }

    public void logOpenedDataCompareAndSync() {
        record("openedTab", "tab", "dataCompareAndSync");
    }

    public void logDataMaskingOpened() {
        record("openedTab", "tab", "dataMasking");
    }

    public void logIntelliShellScriptTabOpened() {
        record("openedTab", "tab", "intelliShellScript");
    }

    public void logOpenedFileInSqlTab(String connectionId) {
        record("openedFileInSqlTab", "connection", connectionId);
    }

    public void logExecutedQueryInSqlTab(String resultTab, String viewMode, String scope) {
        record("executedQueryInSqlTab", "resultTab", resultTab, "viewMode", viewMode, "scope", scope);
    }

    public void logOpenedVisualQueryBuilder(String source) {
        record("openedVisualQueryBuilder", "source", source);
    }

    public void logExecutedVisualQueryBuilder(String source) {
        record("executedVisualQueryBuilder", "source", source);
    }

    public void logValidatorOpen(String source) {
        record("validatorOpened", "source", source);
    }

    public void logIndexDrop() {
        record("indexDropped");
    }

    public void logFeatureTourUsage(Object tour, long[] stepTimesMillis) {
        // Step times pass through format, so they appear as a bracketed list rather than an array
        // reference.
        record("featureTourUsage", "tour", tour, "stepTimesMs", stepTimesMillis);
    }

    public void logEnabledQueryAssistByDefaultForNewIntelliShellTabs() {
        // Both query-assist methods share one event and differ only in the enabled flag.
        record("queryAssistDefaultForNewIntelliShellTabs", "enabled", true);
    }

    public void logDisabledQueryAssistByDefaultForNewIntelliShellTabs() {
        record("queryAssistDefaultForNewIntelliShellTabs", "enabled", false);
    }

    // Query profiler

    public void logQueryProfilerFromShellMenuCollection() {
        record("queryProfilerOpened", "from", "collectionMenu");
    }

    public void logQueryProfilerFromShellMenuDatabase() {
        record("queryProfilerOpened", "from", "databaseMenu");
    }

    public void logQueryProfilerOnSuccess() {
        // Profiler on and profiler off each use one event for both outcomes: either success=true,
        // or success=false plus the error text.
        record("queryProfilerOn", "success", true);
    }

    public void logQueryProfilerOnFailed(String error) {
        record("queryProfilerOn", "success", false, "error", error);
    }

    public void logQueryProfilerOffSuccess() {
        record("queryProfilerOff", "success", true);
    }

    public void logQueryProfilerStatus(String status) {
        record("queryProfilerStatus", "status", status);
    }

    public void logQueryProfilerOffFailed(String error) {
        record("queryProfilerOff", "success", false, "error", error);
    }

    public void logQueryProfilerUnsupportedServer() {
        record("queryProfilerUnsupportedServer");
    }

    public void logQueryProfilerOpenInCollectionTab() {
        record("queryProfilerOpenIn", "target", "collectionTab");
    }

    public void logQueryProfilerOpenInAggregationEditor() {
        record("queryProfilerOpenIn", "target", "aggregationEditor");
    }

    public void logQueryProfilerOpenInIntelliShell() {
        record("queryProfilerOpenIn", "target", "intelliShell");
    }

    public void logQueryProfilerOpenViewFullJson() {
        record("queryProfilerViewFullJson");
    }
}

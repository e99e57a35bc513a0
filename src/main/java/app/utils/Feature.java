/*
 * Licensed features, each pairing a display name with the lowest edition that has it.
 * Edition.hasFeature compares an edition with that minimum, and getEnablingEditions runs that
 * check over every edition. The constants are grouped by minimum edition, from FREE up to
 * ULTIMATE. No feature names ENTERPRISE as its minimum, yet ENTERPRISE has them all because it
 * ranks highest.
 */
package app.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Features whose use depends on the licensed edition. Each names the lowest edition that includes
 * it; whether the running licence grants it is decided by AppRuntime.hasFeature.
 */
public enum Feature {
    /**
     * Every edition, FREE included, has the features from here on until the BASIC group.
     */
    COLLECTION_TAB("Collection tab", Edition.FREE),
    INTELLISHELL("IntelliShell", Edition.FREE),
    AGGREGATION_EDITOR("Aggregation Editor", Edition.FREE),
    VISUAL_QUERY_BUILDER("Visual Query Builder", Edition.FREE),
    TREE_VIEW_SEARCH("Tree View search", Edition.FREE),
    TABLE_VIEW_SEARCH("Table View search", Edition.FREE),
    VALUE_SEARCH("Value search", Edition.FREE),
    USERS_TAB("User management", Edition.FREE),
    ROLES_TAB("Role management", Edition.FREE),
    GRIDFS_TAB("GridFS", Edition.FREE),
    SERVER_STATUS_CHARTS("Server Status Charts", Edition.FREE),
    CURRENT_OPERATIONS("Current Operations", Edition.FREE),
    MAP_REDUCE("Map-Reduce", Edition.FREE),
    FOLLOW_REFERENCE("Follow reference", Edition.FREE),
    EDIT_VALUE_TYPE("Edit value type", Edition.FREE),
    ADD_FIELD("Add field", Edition.FREE),
    RENAME_FIELD("Rename field", Edition.FREE),
    REMOVE_FIELD("Remove field", Edition.FREE),
    TOGGLE_EMBEDDED_FIELDS("Toggle embedded fields", Edition.FREE),
    ADD_EDIT_VALIDATORS("Add/Edit validators", Edition.FREE),
    EXPORT_TO_JSON("Export to JSON", Edition.FREE),
    EXPORT_TO_CSV("Export to CSV", Edition.FREE),
    IMPORT_FROM_JSON("Import from JSON", Edition.FREE),
    EXPORT_FIND_QUERY("Export find query results", Edition.FREE),
    EXPORT_AGGREGATION_QUERY("Export aggregation query results", Edition.FREE),
    EXPORT_ENTIRE_COLLECTION("Export entire collection", Edition.FREE),
    EXPORT_SELECTED_DOCUMENTS("Export selected documents", Edition.FREE),
    EXPORT_CURRENT_CURSOR("Export current cursor", Edition.FREE),
    MCP_SERVER("MCP server", Edition.FREE),
    /**
     * These need BASIC or higher, so FREE lacks them.
     */
    CONNECTION_COLORING("Connection coloring", Edition.BASIC),
    COPY_CONNECTION_TREE_ITEMS("Copy connection tree items", Edition.BASIC),
    READ_ONLY_LOCK("Read-only lock", Edition.BASIC),
    EXPORT_CONNECTION_TREE_ITEM("Export connection tree items", Edition.BASIC),
    EXPORT_TO_ANOTHER_COLLECTION("Export to another collection", Edition.BASIC),
    IMPORT_FROM_ANOTHER_COLLECTION("Import from another collection", Edition.BASIC),
    COPY_DOCUMENT_AS_CSV("Copy document as CSV", Edition.BASIC),
    COPY_DOCUMENT_FOR_EXCEL("Copy document for Excel", Edition.BASIC),
    /**
     * These need PRO or higher, so FREE and BASIC lack them.
     */
    SQL_QUERY("SQL Query", Edition.PRO),
    SQL_IMPORT("SQL Import", Edition.PRO),
    SQL_EXPORT("SQL Export", Edition.PRO),
    EXPORT_TO_EXCEL("Export to Excel", Edition.PRO),
    QUERY_PROFILER("Query Profiler", Edition.PRO),
    SCHEMA_EXPLORER("Schema Explorer", Edition.PRO),
    VISUAL_EXPLAIN("Visual Explain", Edition.PRO),
    TASKS("Tasks", Edition.PRO),
    SAVED_QUERIES_AND_HISTORY("Saved queries and query history", Edition.PRO),
    SESSION_RESTORE("Session restore", Edition.PRO),
    AI_HELPER("AI Helper", Edition.PRO),
    /**
     * These need ULTIMATE, so only ULTIMATE and ENTERPRISE have them.
     */
    DATA_MASKING("Data Masking", Edition.ULTIMATE),
    COMPARE_AND_SYNC("Data Compare and Sync", Edition.ULTIMATE),
    SQL_MIGRATION("SQL Migration", Edition.ULTIMATE),
    RESCHEMA("Reschema", Edition.ULTIMATE),
    TASK_SCHEDULING("Task scheduling", Edition.ULTIMATE),
    TEAM_SHARING("Team Sharing", Edition.ULTIMATE),
    PYLO("Incremental execution", Edition.ULTIMATE),
    AI_HELPER_PLUS("AI Helper Plus", Edition.ULTIMATE);

    private final String featureName;
    /**
     * Compared by Edition.hasFeature; every declared constant passes a non-null edition.
     */
    private final Edition minimumEdition;

    /**
     * Enum constructor; each constant above passes its display name and minimum edition in that
     * order.
     */
    Feature(String featureName, Edition minimumEdition) {
        this.featureName = featureName;
        this.minimumEdition = minimumEdition;
    }

    /**
     * The name of the feature as shown to the user, e.g. "Data Masking".
     */
    public String getFeature() {
        // The text given to the constructor, e.g. "SQL Query" for SQL_QUERY.
        return featureName;
    }

    /**
     * The lowest edition that includes this feature.
     */
    public Edition minimumEnablingEdition() {
        return minimumEdition;
    }

    /**
     * Every edition that includes this feature, lowest first.
     */
    public List<Edition> getEnablingEditions() {
        // Edition.values() is in declaration order, so the list is lowest first: DATA_MASKING
        // gives [ULTIMATE, ENTERPRISE], and a FREE feature gives all five editions. Because each
        // edition is tested with hasFeature, the list always agrees with it. A new list is built
        // on each call.
        return Arrays.stream(Edition.values()).filter(edition -> edition.hasFeature(this))
                .collect(Collectors.toList());
    }
}

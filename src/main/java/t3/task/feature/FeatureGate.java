/*
 * Each constant pairs the name shown to users with the Feature it requires, and the enum serves as
 * the TaskKind that tasks such as ReschemaJob report. Several kinds, such as FOLDER, EXPORT,
 * CSV_IMPORT and the BSON imports, carry no feature at all.
 */
package t3.task.feature;

import app.utils.Feature;

/**
 * Kinds of tasks (jobs that can be saved, loaded and run from the task list) and the licensed
 * feature each one needs, if any.
 */
public enum FeatureGate implements t3.sharing.TaskKind {
    FOLDER("Folder", null),
    EXPORT("Export", null),
    JSON_IMPORT("JSON Import", Feature.IMPORT_FROM_JSON),
    CSV_IMPORT("CSV Import", null),
    SQL_IMPORT("SQL Import", Feature.SQL_IMPORT),
    COLLECTION_IMPORT("Collection Import", Feature.IMPORT_FROM_ANOTHER_COLLECTION),
    BSON_FOLDER_IMPORT("BSON Folder Import", null),
    BSON_ARCHIVE_IMPORT("BSON Archive Import", null),
    /**
     * Both SQL migration directions need the same SQL_MIGRATION feature, so one feature covers
     * both.
     */
    MIGRATION_TO_SQL("SQL Migration (MongoDB to SQL)", Feature.SQL_MIGRATION),
    MIGRATION_FROM_SQL("SQL Migration (SQL to MongoDB)", Feature.SQL_MIGRATION),
    DATA_MASKING("Data Masking", Feature.DATA_MASKING),
    RESCHEMA("Reschema", Feature.RESCHEMA),
    DCS("Data Compare & Sync", Feature.COMPARE_AND_SYNC),
    INTELLISHELL_SCRIPT("IntelliShell Script", Feature.INTELLISHELL),
    /**
     * A kind with a display name of its own and no feature.
     */
    FAILED_TO_LOAD("Unreadable", null);

    private final String description;
    private final Feature appFeature;

    FeatureGate(String description, Feature appFeature) {
        this.description = description;
        this.appFeature = appFeature;
    }

    /**
     * The name of the task kind as shown to the user, e.g. "Data Compare & Sync".
     */
    public String getDescription() {
        return description;
    }

    /**
     * The licensed feature this kind of task needs, or null when every edition may use it.
     */
    public Feature getAppFeature() {
        return appFeature;
    }
}

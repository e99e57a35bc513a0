package t3.utils.export;

/** What a copy or export does when its target collection already exists. */
public enum TargetAction {
    /** Adds the documents to the existing target. */
    APPEND,
    /** Writes to a new target under a name that is not taken yet. */
    CREATE_NEW_TARGET,
    /** Drops the existing target first. */
    REPLACE_TARGET
}

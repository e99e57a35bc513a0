package t3.sharing;

/**
 * The kind of a saved task as the task list and shared folders show it.
 */
public interface TaskKind {

    /** The name of the kind shown to the user, e.g. "Data Compare &amp; Sync". */
    String getDescription();
}

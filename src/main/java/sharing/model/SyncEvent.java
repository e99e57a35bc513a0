/*
 * Built for each "SYNC" notification and passed to onSyncEvent.
 */
package sharing.model;

/**
 * The sharing service asks the client to synchronise its shared folders.
 */
public class SyncEvent extends ModelBase {

    public SyncEvent(ModelContext context) {
        super(context);
    }
}

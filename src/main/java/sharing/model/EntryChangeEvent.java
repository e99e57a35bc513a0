/*
 * Carries no values of its own; EventBus builds one per "INVITATION" notification for
 * onEntryChanged.
 */
package sharing.model;

/**
 * An invitation to a shared folder arrived, was accepted or was declined.
 */
public class EntryChangeEvent extends ModelBase {

    public EntryChangeEvent(ModelContext context) {
        super(context);
    }
}

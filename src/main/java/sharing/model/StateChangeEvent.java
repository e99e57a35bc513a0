/*
 * Adds no accessors; EventBus builds one for each "STATE" notification for onStateChanged.
 */
package sharing.model;

/**
 * The connection to the notification service changed (connected or lost).
 */
public class StateChangeEvent extends ModelBase {

    public StateChangeEvent(ModelContext context) {
        super(context);
    }
}

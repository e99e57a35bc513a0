/*
 * Maps integer action codes to capture action kinds; any code other than 0 or 1 falls back to
 * NotSupported, whose own id is -1.
 */
package t3.capture;

public enum ActionType {
    Delete(0),
    Update(1),
    NotSupported(-1);

    private final int actionTypeId;

    ActionType(int actionTypeId) {
        this.actionTypeId = actionTypeId;
    }

    public static ActionType from(int value) {
        return switch (value) {
            case 0 -> Delete;
            case 1 -> Update;
            default -> NotSupported;
        };
    }

    public int getActionTypeId() {
        return actionTypeId;
    }
}

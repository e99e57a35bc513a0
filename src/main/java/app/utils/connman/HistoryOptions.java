/*
 * Holds the current mode and two record flags, along with the values given at construction, which
 * never change. Callers switch the mode through useGlobalDefault, enable and disable, and can set
 * the flags freely. Only disable touches the flags, clearing both. The no-argument constructor
 * gives the global default with both flags on.
 */
package app.utils.connman;

/**
 * Collection history settings of one connection: follow the global default, always record, or
 * never record; with "always", which changes (deletions, updates) are recorded. The values the
 * options were created with are kept so the dialog can go back to them.
 */
public class HistoryOptions {

    /**
     * Whether history is recorded for the connection.
     */
    public enum Mode {
        GLOBAL_DEFAULT,
        ALWAYS,
        NEVER
    }

    /**
     * Package-visible, so dialog classes in this package can read or set it directly instead of
     * using the switch methods.
     */
    Mode mode;
    /**
     * Readable only inside this package; outside it, only the initial flags have getters.
     */
    final Mode initialMode;
    private boolean recordDeletion;
    private boolean recordUpdate;
    private final boolean initialRecordDeletion;
    private final boolean initialRecordUpdate;

    public HistoryOptions() {
        this(Mode.GLOBAL_DEFAULT, true, true);
    }

    public HistoryOptions(Mode mode, boolean recordDeletion, boolean recordUpdate) {
        // A null mode becomes the global default, so the mode starts out non-null and initialMode
        // is never null.
        this.mode = mode == null ? Mode.GLOBAL_DEFAULT : mode;
        this.initialMode = this.mode;
        this.recordDeletion = recordDeletion;
        this.recordUpdate = recordUpdate;
        this.initialRecordDeletion = recordDeletion;
        this.initialRecordUpdate = recordUpdate;
    }

    public boolean isGlobalDefault() {
        return mode == Mode.GLOBAL_DEFAULT;
    }

    public boolean isAlwaysEnabled() {
        return mode == Mode.ALWAYS;
    }

    public boolean isNeverEnabled() {
        return mode == Mode.NEVER;
    }

    public void useGlobalDefault() {
        mode = Mode.GLOBAL_DEFAULT;
    }

    /**
     * Switches to "always record"; returns true when it was already on.
     */
    public boolean enable() {
        // For example, called in NEVER it returns false and leaves both flags off, because enable
        // does not restore them.
        boolean wasEnabled = mode == Mode.ALWAYS;
        mode = Mode.ALWAYS;
        return wasEnabled;
    }

    /**
     * Switches to "never record" and clears both record options.
     */
    public void disable() {
        // The cleared flags stay off if the mode later switches back; the initial getters still
        // give the values from construction.
        mode = Mode.NEVER;
        recordDeletion = false;
        recordUpdate = false;
    }

    public boolean isRecordDeletion() {
        return recordDeletion;
    }

    public void setRecordDeletion(boolean recordDeletion) {
        this.recordDeletion = recordDeletion;
    }

    public boolean isRecordUpdate() {
        return recordUpdate;
    }

    public void setRecordUpdate(boolean recordUpdate) {
        this.recordUpdate = recordUpdate;
    }

    public boolean isInitialRecordDeletion() {
        return initialRecordDeletion;
    }

    public boolean isInitialRecordUpdate() {
        return initialRecordUpdate;
    }

    @Override
    public String toString() {
        return "HistoryOptions[" + mode + ", deletion=" + recordDeletion + ", update=" + recordUpdate + "]";
    }
}

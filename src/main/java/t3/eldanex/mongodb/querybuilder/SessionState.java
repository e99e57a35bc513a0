/*
 * Holds one process-wide editing session: drag items and tracking mode, proposal name lists, and
 * three replaceable actions for change, layout and reset. The callback and name fields are never
 * null, since the setters swap null for a no-op or an empty array, so fireChanged, relayout and
 * reset run them without checks. The type-label flag is not session state but a user setting read
 * and written through AppSettings.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.ArrayList;
import java.util.List;

import t3.utils.settings.AppSettings;

/**
 * State of a query builder editing session: the pending drop items of a drag, the drag-tracking
 * mode, the field and operator names offered while typing, and the actions run when the session
 * changes, needs a new layout or is reset. One shared session serves the builders of the collection
 * tabs; {@link SessionEditListener} turns a session into query builder callbacks.
 */
public class SessionState {

    private static final String TYPE_LABELS_KEY = "queryBuilder.showTypeLabels";
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static final SessionState INSTANCE = new SessionState();

    /** Items entered during the current drag, newest last. */
    final List<Object> pending = new ArrayList<>();
    /** The drag-tracking mode; null while no drag is tracked. */
    MemberKind mode;
    String[] fieldNames = new String[0];
    String[] operatorNames = new String[0];
    Runnable resetCallback = () -> { };
    Runnable changeCallback = () -> { };
    Runnable layoutCallback = () -> { };

    public static SessionState getInstance() {
        return INSTANCE;
    }

    /**
     * Whether type buttons show the type name beside the type icon (a user setting).
     */
    public static boolean showTypeLabels() {
        // Defaults to false when the setting has never been stored.
        return AppSettings.getInstance().getUiState().getFlag(TYPE_LABELS_KEY, false);
    }

    public static void setShowTypeLabels(boolean show) {
        AppSettings.getInstance().getUiState().setFlag(TYPE_LABELS_KEY, show);
    }

    /**
     * Forgets the pending drag state and the tracking mode.
     */
    public void reset() {
        clearPending();
        mode = null;
        // Runs after the state is cleared, so the reset action sees no pending items and a null
        // mode.
        resetCallback.run();
    }

    public void clearPending() {
        pending.clear();
    }

    public void fireChanged() {
        changeCallback.run();
    }

    public void relayout() {
        layoutCallback.run();
    }

    public void setFieldNames(String[] names) {
        // The array is stored as given, so later changes by the caller show through here.
        fieldNames = names == null ? new String[0] : names;
    }

    public void setOperatorNames(String[] names) {
        operatorNames = names == null ? new String[0] : names;
    }

    public void setResetCallback(Runnable callback) {
        resetCallback = callback == null ? () -> { } : callback;
    }

    public void setChangeCallback(Runnable callback) {
        changeCallback = callback == null ? () -> { } : callback;
    }

    public void setLayoutCallback(Runnable callback) {
        layoutCallback = callback == null ? () -> { } : callback;
    }
}

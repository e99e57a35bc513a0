/*
 * Adds a source connection to a connection tab whose inherited connection is the target. The
 * source is kept as a connection and as its id, so the id survives until a connection is open. The
 * connect methods open either side through the inherited connect, labelled "target" or "source".
 * saveConnectionIds writes both ids under fixed keys. updateTitle tells task support (for tabs
 * that are also a TaskEditor) and then updates the actions.
 */
package t3.utils.swt.tabs;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import app.utils.TaskEditor;
import app.utils.connman.Connection;
import t3.tasks.editor.TaskEditorSupport;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Base of the editor tabs that read from one connection and write to another (import from another
 * collection): keeps the source connection beside the tab's own (target) connection and opens both
 * when a saved task or tab is reopened.
 */
public class TabBase extends ConnectionTabPanel {

    private Connection sourceConnection;
    /**
     * Keeps the last non-null source's id, so it still answers after the connection is cleared.
     */
    private UUID sourceConnectionId;

    public TabBase(Composite parent, int style, Connection target, Connection source) {
        super(parent, style, target);
        // A null source leaves both fields unset until holdSource or connectSourceById runs.
        holdSource(source);
    }

    /** Opens both connections; each callback gets its connection once it is open. */
    public void connectWithCallbacks(UUID sourceId, Consumer<Connection> onSource, UUID targetId,
            Consumer<Connection> onTarget) {
        // The source connect is started before the target one; when each callback runs is left to
        // connect.
        connectSourceById(sourceId, onSource);
        connectById(targetId, onTarget);
    }

    public void connectById(UUID targetId, Consumer<Connection> onTarget) {
        connect(targetId, onTarget, "target");
    }

    public void connectSourceById(UUID sourceId, Consumer<Connection> onSource) {
        connect(sourceId, onSource, "source");
    }

    public void holdSource(Connection connection) {
        sourceConnection = connection;
        // Passing null clears the connection but keeps the earlier id.
        if (connection != null) {
            sourceConnectionId = connection.getId();
        }
    }

    public void holdTarget(Connection connection) {
        setConnection(connection);
    }

    public UUID getSourceConnectionId() {
        // For example, after holdSource(c) and then holdSource(null), the result is still c's id;
        // with a live connection, it is that connection's id.
        return sourceConnection != null ? sourceConnection.getId() : sourceConnectionId;
    }

    public UUID getTargetConnectionId() {
        // Comes from the inherited connection, with no stored fallback of its own.
        return getConnectionId();
    }

    /** Starts restoring from the state now being restored. */
    public void initState() {
        prepareRestore();
    }

    public void registerWidget(Combo combo, String name) {
        registerControl(combo, name);
    }

    /** Writes the ids of both connections, read back by the restoring constructor. */
    public void saveConnectionIds(TabDescriptorBase state) {
        UUID target = getTargetConnectionId();
        UUID source = getSourceConnectionId();
        // A null id writes no key at all, so it is never stored as the text "null".
        if (target != null) {
            state.put("target.connectionId", target.toString());
        }
        if (source != null) {
            state.put("source.connectionId", source.toString());
        }
    }

    /** The task header and the main window's actions show the new source or target. */
    public void updateTitle() {
        // Does nothing once the tab is disposed.
        if (isDisposed()) {
            return;
        }
        // Only tabs that also implement TaskEditor notify task support, and a null support is
        // skipped; the actions are updated in every case.
        if (this instanceof TaskEditor editor) {
            TaskEditorSupport support = editor.getTaskSupport();
            if (support != null) {
                support.fireChanged();
            }
        }
        updateActions();
    }
}

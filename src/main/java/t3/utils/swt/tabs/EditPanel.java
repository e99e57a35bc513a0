/*
 * Exposes protected operations of ConnectionTabPanel under public names for an import editor, and
 * remembers a target connection id until a connection is bound. Each public method only forwards
 * its arguments, so ordering rules are those of the inherited methods.
 */
package t3.utils.swt.tabs;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Base of the editor tabs that import into a target connection (SQL import), with the names that
 * tab uses for opening connections and saving its state.
 */
public class EditPanel extends ConnectionTabPanel {

    /**
     * Used only by getTargetConnectionId while no connection is set.
     */
    private UUID targetConnectionId;

    public EditPanel(Composite parent, int style, Connection connection) {
        super(parent, style, connection);
    }

    /** The id of the target connection while it is not open yet (e.g. after a restore). */
    public void setTargetConnectionId(UUID targetConnectionId) {
        this.targetConnectionId = targetConnectionId;
    }

    public UUID getTargetConnectionId() {
        // The bound connection wins over the stored id. For example, after
        // setTargetConnectionId(x) with no connection, the result is x; once bindConnection(c) has
        // run, it is c.getId(), even if that differs from x.
        return getConnection() != null ? getConnection().getId() : targetConnectionId;
    }

    public void connectById(UUID id, Consumer<Connection> onConnected, String role) {
        // The role string is passed to connect unchanged.
        connect(id, onConnected, role);
    }

    public void connectFromState(TabDescriptorBase state, Consumer<Connection> onConnected, String role) {
        // Reads the connection back from a saved state, whereas connectById takes an id directly.
        restoreConnection(state, onConnected, role);
    }

    /** Starts restoring from the state now being restored. */
    public void markRestored() {
        prepareRestore();
    }

    public void putBaseState(TabDescriptorBase state) {
        saveBaseState(state);
    }

    public void putViewState(TabDescriptorBase state) {
        saveControlStates(state);
    }

    public void setWidgetName(Button button, String name) {
        // The name is the key under which the button is registered for saved control states.
        registerControl(button, name);
    }

    /** The tab's target connection. */
    public void bindConnection(Connection connection) {
        // Does not touch targetConnectionId; the getter prefers the connection once one is set.
        setConnection(connection);
    }

    /** The main window shows the new target. */
    public void targetChanged() {
        updateConnectionState();
    }

    /** True while the tab is the one shown in its folder. */
    public boolean isInNavigator() {
        return isSelectedTab();
    }
}

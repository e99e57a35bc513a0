package t3.utils.export.importer;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import app.utils.TextDropListener;
import app.utils.connman.Connection;
import t3.utils.tree.ConnectionTab;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A drop zone for selecting a connection for import.
 * Supports both source and target role assignment.
 */
public class ConnectionDropZone {

    // ========== FACTORY METHODS ==========

    /**
     * Creates a drop zone for selecting a SOURCE connection.
     */
    public static ConnectionDropZone createSource(Composite parent) {
        return new ConnectionDropZone(parent, ConnectionRole.SOURCE, false);
    }

    /**
     * Creates a drop zone for selecting a SOURCE connection.
     * @param parent The parent widget
     * @param useParent If true, uses the parent directly as the drop target.
     *                  If false, creates a nested Composite for the drop target.
     */
    public static ConnectionDropZone createSource(Composite parent, boolean useParent) {
        return new ConnectionDropZone(parent, ConnectionRole.SOURCE, useParent);
    }

    /**
     * Creates a drop zone for selecting a TARGET connection.
     */
    public static ConnectionDropZone createTarget(Composite parent) {
        return new ConnectionDropZone(parent, ConnectionRole.TARGET, false);
    }

    /**
     * Creates a drop zone for selecting a TARGET connection.
     * @param parent The parent widget
     * @param useParent If true, uses the parent directly as the drop target.
     *                  If false, creates a nested Composite for the drop target.
     */
    public static ConnectionDropZone createTarget(Composite parent, boolean useParent) {
        return new ConnectionDropZone(parent, ConnectionRole.TARGET, useParent);
    }

    /**
     * Creates a drop zone with a custom role string.
     * @param parent The parent widget
     * @param role The role string (e.g., "Source", "Target")
     * @param useParent If true, uses the parent directly as the drop target.
     *                  If false, creates a nested Composite for the drop target.
     */
    public static ConnectionDropZone create(Composite parent, String role, boolean useParent) {
        // The role string goes to the model as given, while the other factories pass a
        // ConnectionRole.
        return new ConnectionDropZone(parent, role, useParent);
    }

    // ========== FIELDS ==========

    private final ConnectionModel connectionModel;
    /**
     * Shell of the parent, handed to every model select and clear call.
     */
    private final Shell shell;

    // ========== CONSTRUCTORS ==========

    private ConnectionDropZone(Composite parent, ConnectionRole role, boolean useParent) {
        this.shell = parent.getShell();
        this.connectionModel = new ConnectionModel(role);
        // The model must exist before setupDropTarget, which gives it the drop target and uses it
        // from the drop listener.
        setupDropTarget(parent, useParent);
    }

    private ConnectionDropZone(Composite parent, String role, boolean useParent) {
        this.shell = parent.getShell();
        this.connectionModel = new ConnectionModel(role);
        setupDropTarget(parent, useParent);
    }

    // ========== PUBLIC API ==========

    /**
     * Selects a connection by its ID.
     * @param connectionId The UUID of the connection to select
     */
    public void selectConnection(UUID connectionId) {
        connectionModel.selectConnection(connectionId, shell);
    }

    /**
     * Forwards the id and this zone's shell to the model.
     */
    public void clearConnection(UUID connectionId) {
        connectionModel.clearConnection(connectionId, shell);
    }

    // ========== DROP TARGET SETUP ==========

    private void setupDropTarget(Composite parent, boolean useParent) {
        Composite dropTarget;
        if (useParent) {
            // Use the parent directly as the drop target
            dropTarget = parent;
        } else {
            // Create a nested Composite to act as the drop target
            dropTarget = new Composite(parent, SWT.NONE);

            // Two columns with 5-pixel spacing and margins; with useParent the parent's own layout
            // is left untouched.
            dropTarget.setLayout(GridLayoutBuilder.swtDefaults()
                    .spacing(5, 5)
                    .numColumns(2)
                    .margins(5, 5)
                    .create());

            // Grabs horizontal space only, so the zone widens with the parent but keeps its
            // natural height.
            dropTarget.setLayoutData(GridDataBuilder.swtDefaults()
                    .grab(true, false)
                    .create());
        }

        // Set the drop target for the model
        connectionModel.setDropTarget(dropTarget);

        // Attach the DnD drop target
        DropTarget dropTargetTarget = new DropTarget(dropTarget, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        // Only text transfers are registered, so the listener is offered text drops only.
        dropTargetTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        dropTargetTarget.addDropListener(
                new TextDropListener(dropTarget, payload -> {
                    // An empty payload is ignored; otherwise only the first item is used, and it
                    // must be a ConnectionTab for the cast to succeed.
                    if (!payload.isEmpty()) {
                        ConnectionTab listItem = (ConnectionTab) payload.get(0);
                        // Selection goes by the connection's id, the same model call as
                        // selectConnection.
                        connectionModel.selectConnection(listItem.getConnection().getId(), shell);
                    }
                }));
    }

    // ========== GETTERS ==========

    /**
     * Returns the currently selected connection.
     */
    public Connection getConnection() {
        return connectionModel.getConnection();
    }

    /**
     * Sets the selected connection directly.
     */
    public void setConnection(Connection connection) {
        // Passes the connection object to the model, with no id and no shell, unlike
        // selectConnection.
        connectionModel.setConnection(connection);
    }

    /**
     * Adds a listener for when the selected connection changes.
     */
    public void addChangeListener(Consumer listener) {
        // The listener is a raw Consumer; what it receives is decided by the model.
        connectionModel.addChangeListener(listener);
    }
}

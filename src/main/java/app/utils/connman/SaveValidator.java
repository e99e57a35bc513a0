/*
 * A singleton check run before a connection is saved: it scans all stored entries for another
 * non-folder connection in the same folder with an equal name, and shows an error dialog when one
 * exists.
 */
package app.utils.connman;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Last check before the connection dialog saves: a folder may not hold two connections of the
 * same name.
 */
final class SaveValidator {

    private static final SaveValidator INSTANCE = new SaveValidator();

    private SaveValidator() {
    }

    static SaveValidator getInstance() {
        return INSTANCE;
    }

    /**
     * True (and the user is told why) when another saved connection in the folder has the name.
     */
    boolean rejectsSave(UUID folderId, UUID connectionId, String connectionName, Shell shell) {
        // A null name is treated as empty, and names are compared after stripping and ignoring
        // case, so " Prod " clashes with "prod".
        String name = connectionName == null ? "" : connectionName.strip();
        // The entry being edited is excluded by id, so saving it again under its own name passes;
        // folders never count as clashes.
        boolean duplicate = ConnectionManager.getInstance().getConnections().stream()
                .filter(c -> !c.isFolder())
                .filter(c -> !Objects.equals(c.getId(), connectionId))
                .filter(c -> Objects.equals(c.getParentId(), folderId))
                .anyMatch(c -> c.getName().strip().equalsIgnoreCase(name));
        if (duplicate) {
            MessageDialog.openError(shell, "Save Connection",
                    "A connection named '" + name + "' already exists in this folder. Please choose another name.");
        }
        return duplicate;
    }
}

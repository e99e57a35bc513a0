package t3.explorer.tree.nodes;

import java.util.UUID;

import app.utils.connman.ConnectionConfig;

/**
 * A tree node that can be marked with a color (a saved connection or folder).
 */
public interface ColorItem {

    /**
     * The id of the saved entry the node shows.
     */
    UUID getId();

    /**
     * The entry's color settings.
     */
    ConnectionConfig.ColorSettings getColor();
}

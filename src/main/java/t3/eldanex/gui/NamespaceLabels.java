/*
 * Static helpers that delegate unchanged to StyledLabels. They give this package one place to
 * build database and namespace labels.
 */
package t3.eldanex.gui;

import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.StyledLabels;
import app.utils.connman.Connection;

/**
 * Labels of a collection tab's namespace: the database name in the qualifier style and the
 * collection name in the normal style (see {@link StyledLabels}).
 */
final class NamespaceLabels {

    private NamespaceLabels() {
    }

    static StyledString databaseLabel(Connection connection, String database) {
        return StyledLabels.databaseLabel(connection, database);
    }

    static StyledString namespaceLabel(Connection connection, String database, String collection) {
        return StyledLabels.collectionLabel(connection, database, collection);
    }
}

/*
 * Handles the menu selection by reading the database selected in the owner window's tree and
 * opening a tab on that database's fixed stored-functions collection through the window. The
 * listener keeps no state besides the builder it reads the window from.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.connman.Connection;
import t3.utils.nodes.DocumentLocation;
import t3.utils.tree.ContainerNode;

/**
 * Database &gt; Add / Edit Stored Functions: opens the selected database's stored JavaScript
 * functions (its system.js collection) in a collection tab, where they can be added and edited.
 */
class StoredFunctionsListener extends SelectionAdapter {

    /**
     * Used as the collection of every location opened here, so each selection opens this same name
     * in whichever database is selected.
     */
    static final String STORED_FUNCTIONS_COLLECTION = "system.js";

    final DatabaseMenuBuilder owner;

    StoredFunctionsListener(DatabaseMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        ContainerNode database = owner.appWindow.getTreePanel().getSelectedDatabase();
        // With no database selected in the tree the click does nothing and no message is shown.
        if (database == null) {
            return;
        }
        Connection connection = database.getConnection();
        // The document id is null so the location names the whole collection, and
        // "storedFunctions" goes to the window as the second argument of openTab.
        owner.appWindow.openTab(new DocumentLocation(connection, database.getName(), STORED_FUNCTIONS_COLLECTION, null),
                "storedFunctions");
    }
}

/*
 * Row of read-only combos for server, database and, for object types other than NONE, collection,
 * kept in step with the connection, database and collection fields. Choosing a server refreshes
 * the database list, then the collection list, before the connection listeners run; choosing a
 * database refreshes collections before the database listeners run. assignConnection and
 * selectDatabase update fields and combos in the same order but skip the listeners.
 */
package t3.eldanex.gui.selector;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.ObjectType;
import app.utils.connman.Connection;

/**
 * Picks the server (one of the connections known to it, e.g. the members of a replica set) and the database a
 * tab works on. Listeners hear the user's changes; setting a selection from code tells nobody.
 */
public class ServerSelector extends Composite {

    /**
     * Servers offered, in combo order: item i of serverCombo is connections.get(i), which the
     * server listener relies on.
     */
    private final List<Connection> connections = new ArrayList<>();
    private final List<Runnable> connectionListeners = new ArrayList<>();
    private final List<Runnable> databaseListeners = new ArrayList<>();
    private final Combo serverCombo;
    private final Combo databaseCombo;
    /**
     * Null when the selector is created for NONE or a null object type; every use checks for that.
     */
    private final Combo collectionCombo;
    private Connection connection;
    private String database;
    private String collection;

    private ServerSelector(Composite parent, ObjectType objectType) {
        super(parent, SWT.NONE);
        boolean withCollection = objectType != null && objectType != ObjectType.NONE;
        // Three label-and-combo pairs with a collection, two without.
        GridLayout layout = new GridLayout(withCollection ? 6 : 4, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        new Label(this, SWT.NONE).setText("Server:");
        serverCombo = new Combo(this, SWT.READ_ONLY);
        serverCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(this, SWT.NONE).setText("Database:");
        databaseCombo = new Combo(this, SWT.READ_ONLY);
        databaseCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (withCollection) {
            new Label(this, SWT.NONE).setText("Collection:");
            collectionCombo = new Combo(this, SWT.READ_ONLY);
            collectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        } else {
            collectionCombo = null;
        }
        serverCombo.addListener(SWT.Selection, e -> {
            int index = serverCombo.getSelectionIndex();
            // Ignores out-of-range indexes and a reselection of the current server (compared by
            // identity), so listeners only hear real changes.
            if (index >= 0 && index < connections.size() && connections.get(index) != connection) {
                connection = connections.get(index);
                refresh();
                connectionListeners.forEach(Runnable::run);
            }
        });
        databaseCombo.addListener(SWT.Selection, e -> {
            String selected = databaseCombo.getText();
            // The combo is read-only, so its text is always a listed name; text equal to the
            // current database means no change and no notification.
            if (!selected.equals(database)) {
                database = selected;
                refreshCollections();
                databaseListeners.forEach(Runnable::run);
            }
        });
        if (collectionCombo != null) {
            collectionCombo.addListener(SWT.Selection, e -> collection = collectionCombo.getText());
        }
    }

    /**
     * @param collection   the collection to select, or null
     * @param objectType   NONE picks a server and database only; other types also pick a collection
     * @param allowEmpty   whether "no database" may stay selected when the connection lists none
     */
    public static ServerSelector create(Composite parent, Connection connection, String database, String collection,
            ObjectType objectType, boolean allowEmpty) {
        ServerSelector selector = new ServerSelector(parent, objectType);
        // Set before refresh so that refresh and refreshCollections select these names.
        selector.database = database;
        selector.collection = collection;
        if (connection != null) {
            selector.setConnection(connection);
            selector.populate();
            selector.refresh();
        }
        // When empty is not allowed and no database was given, the first listed one is selected
        // without notifying listeners; for example, a list of admin, local, shop selects admin.
        if (!allowEmpty && selector.database == null && selector.databaseCombo.getItemCount() > 0) {
            selector.databaseCombo.select(0);
            selector.database = selector.databaseCombo.getText();
        }
        return selector;
    }

    /** Adds the connection to the servers offered (once) and makes it the selected one. */
    public void setConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        // Only the fields change here; populate and refresh must follow to update the combos, as
        // assignConnection and create do.
        if (!connections.contains(connection)) {
            connections.add(connection);
        }
        this.connection = connection;
    }

    /** Selects a server already offered (or adds it) without telling the listeners. */
    public void assignConnection(Connection connection) {
        setConnection(connection);
        populate();
        refresh();
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /** Fills the server list and selects the current server. */
    public void populate() {
        if (isDisposed()) {
            return;
        }
        // Rebuilt from scratch so that the combo indexes match the connections list.
        serverCombo.removeAll();
        for (Connection known : connections) {
            serverCombo.add(label(known));
        }
        // indexOf is -1 when no connection is set, and SWT ignores an out-of-range select, so
        // nothing is selected.
        serverCombo.select(connections.indexOf(connection));
    }

    private static String label(Connection connection) {
        // The display name, followed by the server in parentheses when there is one.
        return connection.getServer() != null ? connection.getDisplayName() + " (" + connection.getServer() + ")" : connection.getDisplayName();
    }

    /** Lists the databases of the current server and selects the current database. */
    public void refresh() {
        if (isDisposed() || connection == null) {
            return;
        }
        databaseCombo.removeAll();
        // A failed listing is logged and leaves the list empty or partial; the current database is
        // still added below.
        try {
            for (String name : connection.getDatabaseNames()) {
                databaseCombo.add(name);
            }
        } catch (Exception e) {
            Logger.warn(e, "Cannot list the databases of " + connection.getDisplayName());
        }
        // A database the server does not list, or could not list, is added so it can stay
        // selected.
        if (database != null && databaseCombo.indexOf(database) < 0) {
            databaseCombo.add(database);
        }
        if (database != null) {
            databaseCombo.select(databaseCombo.indexOf(database));
        }
        refreshCollections();
    }

    private void refreshCollections() {
        if (collectionCombo == null || connection == null || database == null) {
            return;
        }
        collectionCombo.removeAll();
        try {
            connection.listCollections(database, false).forEach(collectionCombo::add);
        } catch (Exception e) {
            Logger.warn(e, "Cannot list the collections of " + database);
        }
        // An unlisted collection is not added: nothing is selected, but the collection field keeps
        // its value.
        if (collection != null && collectionCombo.indexOf(collection) >= 0) {
            collectionCombo.select(collectionCombo.indexOf(collection));
        }
    }

    /** Selects the database without telling the listeners. */
    public void selectDatabase(String database) {
        this.database = database;
        if (!isDisposed()) {
            // An unlisted database is added first, so indexOf finds it and the select takes
            // effect; the collections are then reloaded for it.
            if (database != null && databaseCombo.indexOf(database) < 0) {
                databaseCombo.add(database);
            }
            databaseCombo.select(database == null ? -1 : databaseCombo.indexOf(database));
            refreshCollections();
        }
    }

    /**
     * These run after the database and collection lists are refreshed for the new server.
     */
    public void onConnectionChanged(Runnable listener) {
        connectionListeners.add(listener);
    }

    public void onDatabaseChanged(Runnable listener) {
        databaseListeners.add(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Each combo is also set explicitly, so its own enabled state follows the composite's.
        super.setEnabled(enabled);
        serverCombo.setEnabled(enabled);
        databaseCombo.setEnabled(enabled);
        if (collectionCombo != null) {
            collectionCombo.setEnabled(enabled);
        }
    }
}

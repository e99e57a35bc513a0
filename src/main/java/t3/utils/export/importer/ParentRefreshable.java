/*
 * A composite with a connection drop zone and two editable combos, one for the database and one
 * for the collection. Choosing a connection refills the database list, which in turn refills the
 * collection list; choosing a database refills only the collections. Text that was typed or
 * restored survives each refill. saveState writes the connection id, database and collection into
 * a new ConnectionCollectionSelector, and the constructor reads the same keys back.
 */
package t3.utils.export.importer;

import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.connman.Connection;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Picks a connection (dropped from the tree or chosen), one of its databases and one of its
 * collections; saved with its window as a {@link ConnectionCollectionSelector} state.
 */
class ParentRefreshable extends Composite implements Persistable {

    private final ConnectionDropZone connectionZone;
    private final Combo databaseCombo;
    private final Combo collectionCombo;

    ParentRefreshable(ConnectionCollectionSelector state, ComponentParams params) {
        // The parent comes from the params under the key "parent"; a missing or non-composite
        // value fails here.
        super((Composite) params.get("parent"), SWT.NONE);
        setLayout(new GridLayout(2, false));
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Composite zone = new Composite(this, SWT.NONE);
        zone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        zone.setLayout(new GridLayout(2, false));
        connectionZone = ConnectionDropZone.createSource(zone, true);

        new Label(this, SWT.NONE).setText("Database:");
        databaseCombo = new Combo(this, SWT.DROP_DOWN);
        databaseCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(this, SWT.NONE).setText("Collection:");
        collectionCombo = new Combo(this, SWT.DROP_DOWN);
        collectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // A null connection empties the database list but keeps its text.
        connectionZone.addChangeListener(connection -> fillDatabases((Connection) connection));
        databaseCombo.addListener(SWT.Selection, e -> fillCollections());

        // The names are set before the connection is selected, so any refill that follows keeps
        // the saved names instead of blanking them.
        Object database = state == null ? null : state.get("database");
        Object collection = state == null ? null : state.get("collection");
        if (database != null) {
            databaseCombo.setText(database.toString());
        }
        if (collection != null) {
            collectionCombo.setText(collection.toString());
        }
        Object connectionId = state == null ? null : state.get("connectionId");
        if (connectionId != null) {
            // A saved id that is not a UUID string makes UUID.fromString throw, and the
            // constructor fails.
            connectionZone.selectConnection(UUID.fromString(connectionId.toString()));
        }
    }

    private void fillDatabases(Connection connection) {
        // Drops a change that arrives after the composite has been disposed.
        if (isDisposed()) {
            return;
        }
        // The current text is saved and set back after the refill, so a typed or restored name
        // that is not in the new list still stays.
        String kept = databaseCombo.getText();
        databaseCombo.removeAll();
        if (connection != null) {
            connection.getDatabaseNames().forEach(databaseCombo::add);
        }
        databaseCombo.setText(kept);
        // The collections depend on the database text, so they are refilled after every database
        // refill.
        fillCollections();
    }

    private void fillCollections() {
        Connection connection = connectionZone.getConnection();
        String kept = collectionCombo.getText();
        collectionCombo.removeAll();
        // With no connection or a blank database the list stays empty; the database text is passed
        // as typed, even when it is not in the list.
        if (connection != null && !databaseCombo.getText().isBlank()) {
            List<String> names = connection.listCollections(databaseCombo.getText(), false);
            names.forEach(collectionCombo::add);
        }
        collectionCombo.setText(kept);
    }

    public Connection getConnection() {
        return connectionZone.getConnection();
    }

    public String getDatabase() {
        return databaseCombo.getText();
    }

    public String getCollection() {
        return collectionCombo.getText();
    }

    @Override
    public TabDescriptorBase saveState() {
        ConnectionCollectionSelector state = new ConnectionCollectionSelector();
        // The connection id is left out when none is chosen; database and collection are always
        // written, possibly as empty strings.
        if (getConnection() != null) {
            state.put("connectionId", getConnection().getId().toString());
        }
        state.put("database", getDatabase());
        state.put("collection", getCollection());
        return state;
    }
}

/*
 * Modal dialog that shows a reference ID and lets the user choose the database and collection in
 * which to look it up. The database combo starts with the given name and lists the connection's
 * database names. The collection combo starts with the given collection and is filled later by
 * fetchCollections, which checks the database first, then lists its collections and reports
 * progress and errors in a status label. Both combos' modify listeners refresh the Go to button,
 * which is enabled only while both combo texts are non-empty. On OK the chosen names are copied
 * into the fields that getDatabase and getCollection return once the dialog has closed.
 */
package app.utils.docsview;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory;

/**
 * A modal dialog to follow a reference to a document in another collection.
 */
public class FollowReferenceDialog extends AbstractDialog {

    protected Connection connection;
    /**
     * Hold the values passed in until okPressed overwrites database and collection with the combo
     * texts; Cancel leaves them unchanged.
     */
    protected String referenceId, database, collection;
    private Combo databaseCombo, collectionCombo;
    private Label statusLabel;

    public FollowReferenceDialog(Shell parentShell, Connection connection, String referenceId, String database,
                                 String collection) {
        super(parentShell);
        this.connection = connection;
        this.referenceId = referenceId;
        this.database = database;
        this.collection = collection;

        setDialogTitle("Follow Reference");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // Width hint of 450 pixels with natural height; the area fills and grabs space in both
        // directions.
        container.setLayoutData(GridDataBuilder.create()
                .align(SWT.FILL, SWT.FILL)
                .hint(450, SWT.DEFAULT)
                .grab(true, true)
                .build());

        // show id to be followed
        new Label(container, SWT.NONE).setText("Reference ID:");
        new Label(container, SWT.NONE).setText(referenceId);

        new Label(container, SWT.NONE).setText("Select target database:");

        databaseCombo = (Combo) WidgetFactory.COMBO.create(container);
        databaseCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        // The text is set before any names are added, so the given database is shown even if the
        // connection does not list it.
        databaseCombo.setText(database);
        // The loop variable shadows the database field; the field itself is not changed here.
        for (String database : (List<String>) connection.getDatabaseNames()) {
            databaseCombo.add(database);
        }

        databaseCombo.addSelectionListener(new DatabaseSelectionListener(this));
        databaseCombo.addModifyListener((e) -> {

            // disable if database name empty
            updateOkButton();
        });

        new Label(container, SWT.NONE).setText("Select target collection where the ID is defined:");
        collectionCombo = (Combo) WidgetFactory.COMBO.create(container);
        collectionCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        collectionCombo.setText(collection);

        collectionCombo.addModifyListener((e) -> {

            // disable if collection name empty
            updateOkButton();
        });

        // show status messages like errors
        statusLabel = new Label(container, SWT.NONE);
        statusLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        // fill collection combo with the collections of the selected database
        Display.getCurrent().asyncExec(this::fetchCollections);

        // The asyncExec call above queues the collection fetch on the display, so it runs after
        // createDialogArea returns and the dialog's widgets exist.
        return container;
    }

    /**
     * Does nothing when SwtUtils reports the OK button as disposed, so the enabling happens only
     * against a live button.
     */
    private void updateOkButton() {
        Button okButton = getButton(IDialogConstants.OK_ID);
        if (SwtUtils.isDisposed(okButton)) {
            return; // no button available
        }

        // disable if database or collection name not given
        okButton.setEnabled((!databaseCombo.getText().isEmpty()) && (!collectionCombo.getText().isEmpty()));
    }

    /**
     * Fetches the collections of the selected database asynchronously and inserts them into
     * {@link #collectionCombo}.
     */
    final void fetchCollections() {
        // abbreviate for text status and error messages
        String fullDatabaseName = databaseCombo.getText();
        // The collection text is saved first because removeAll may clear the combo's text field.
        // Setting it back right after also fires the modify listener, which refreshes the OK
        // button.
        String curCollection = collectionCombo.getText();
        // Shortened only for status and error messages: a name longer than 30 characters keeps
        // both of its ends around "..", while the full name is used for the connection calls.
        String databaseName = StringUtils.abbreviateMiddle(fullDatabaseName, "..", 30);
        try {
            collectionCombo.removeAll();
            collectionCombo.setText(curCollection); // put curCollection in text field
            statusLabel.setText("Fetching collections for " + databaseName + " ...");
            // Each callback hops to the UI thread through the collection combo before it touches
            // widgets, since the connection may invoke it from another thread.
            Consumer onCollections = (Consumer<List>) collections -> {
                SwtUtils.runOnUiThread(collectionCombo, (Runnable) () -> {
                    statusLabel.setText("");
                    for (Object collection : collections) {
                        collectionCombo.add((String) collection);
                    }
                });
            };

            // A failure is reported three ways: in the status label, in the log and in an error
            // dialog shown over this dialog's shell.
            Consumer onError = (Consumer<Throwable>) error -> {
                SwtUtils.runOnUiThread(collectionCombo, (Runnable) () -> {
                    statusLabel.setText("Failed to retrieve collections for " + databaseName);
                    Logger.error(error);
                    MessageDialogs.showThrowableDialog(getShell(), "Error Occurred", error);
                });
            };

            // A null error means the database check passed; the collections are then listed by the
            // full database name, and the result goes to onCollections.
            Consumer<Throwable> databaseErrorHandler = (Consumer<Throwable>) error -> {
                if (error != null) {
                    onError.accept(error); // failed to get database
                } else {
                    // database exists, get collections
                    onCollections.accept(connection.listCollections(fullDatabaseName, false, true));
                }
            };

            // checks the database first, then fetches its collections
            connection.checkDatabase(fullDatabaseName, databaseErrorHandler);
        } catch (Exception e) {
            // Exceptions thrown while setting up or starting the check only update the status
            // label and the log; no dialog is shown for them.
            statusLabel.setText("Failed to retrieve collections for " + databaseName);
            Logger.error(e);
        }
    }

    /**
     * The OK button is labelled Go to and is made the default button.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create Go to and Cancel buttons
        createButton(parent, IDialogConstants.OK_ID, "Go to", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    /**
     * The combo texts are copied before super.okPressed closes the dialog, because closing
     * disposes the combos.
     */
    @Override
    protected void okPressed() {
        // store results before closing
        database = databaseCombo.getText();
        collection = collectionCombo.getText();

        super.okPressed();
    }

    /**
     * Return the chosen names after OK, otherwise the values given to the constructor.
     */
    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }
}

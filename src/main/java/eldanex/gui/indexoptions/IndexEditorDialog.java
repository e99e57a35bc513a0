/*
 * Edits a collection's index through tabbed panels that all share one IndexEditorModel. open reads
 * the named index and a sample of documents behind a busy cursor, builds the model and shows the
 * dialog. The model is read-only for clustered indexes. OK runs validate and then apply, which
 * sends dropIndexes and createIndexes from a worker thread and hands the result to finish on the
 * UI thread; a failed edit recreates originalSpec. The JSON button edits the same definition model
 * and then reloads the panels from it, and open returns the applied flag that finish sets.
 */
package eldanex.gui.indexoptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoDatabase;

import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.eldanex.gui.index.model.IndexDefinitionModel;
import t3.eldanex.gui.index.support.CollationValidator;
import t3.eldanex.gui.index.support.GeoOptionsValidator;
import t3.eldanex.gui.index.support.IndexMessages;
import t3.eldanex.gui.index.support.StorageEngineValidator;
import t3.eldanex.gui.index.support.TextOptionsValidator;
import t3.utils.connman.version.MongoServerVersion;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sampling.SampleFetcher;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The index editor: adds an index to a collection, edits one (by dropping and recreating it) or shows its
 * details. Its tabs edit the key fields, the options, the text and geo options and the collation; the JSON
 * button shows the whole definition as JSON.
 */
public class IndexEditorDialog extends AbstractDialog {

    /**
     * CLIENT_ID + 1 keeps the JSON button's id apart from the standard dialog button ids.
     */
    private static final int JSON_BUTTON_ID = IDialogConstants.CLIENT_ID + 1;
    /** Documents read to propose field names. */
    private static final int SAMPLE_SIZE = 100;

    private final IndexEditorModel model;
    private final Connection connection;
    private final String database;
    private final String collection;
    /** The index as it was before an edit, recreated when the new definition fails. */
    private final Document originalSpec;

    private IndexFieldsOptions fieldsPanel;
    private IndexOptionsPanel optionsPanel;
    private TextIndexOptions textPanel;
    private GeoOptionsPanel geoPanel;
    private CollationPanel collationPanel;
    /**
     * Becomes true only in finish, after the server accepted the new index; open returns it once
     * the dialog is closed.
     */
    private boolean applied;
    /** Set when the edited index could not be recreated after a failed edit. */
    private volatile boolean restoreFailed;

    public IndexEditorDialog(Shell shell, IndexEditorModel model, Connection connection, String database, String collection) {
        super(shell);
        this.model = model;
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        // Taken when the dialog is built, before any panel changes the definition, so it holds the
        // index as it was read; in create mode it is null, and apply then drops nothing and
        // restores nothing.
        this.originalSpec = model.isCreateMode() ? null : model.getDefinitionModel().toIndexSpec();
    }

    /**
     * Opens the editor on a collection: a new index when indexName is null, otherwise the named index, to edit
     * or, read-only, to view.
     *
     * @return true when an index was created or recreated
     */
    public static boolean open(Shell shell, Connection connection, String database, String collection, String indexName,
            boolean readOnly) {
        // One-element arrays let the lambda hand its results out, since a lambda cannot assign
        // local variables.
        Document[] index = new Document[1];
        DocumentField[] sample = new DocumentField[1];
        try {
            // showWhile runs the reads on the calling thread and returns only when they are done,
            // showing a busy cursor meanwhile.
            BusyIndicator.showWhile(shell.getDisplay(), () -> {
                MongoDatabase db = connection.getDatabase(database);
                if (indexName != null) {
                    // Every index is scanned, and an index counts only when its name matches
                    // exactly.
                    for (Document candidate : db.getCollection(collection).listIndexes()) {
                        if (indexName.equals(candidate.getString("name"))) {
                            index[0] = candidate;
                        }
                    }
                }
                List<Document> documents = new ArrayList<>();
                // The $sample stage picks up to SAMPLE_SIZE random documents; a collection with
                // fewer documents gives them all.
                db.getCollection(collection).aggregate(List.of(new Document("$sample", new Document("size", SAMPLE_SIZE))))
                        .into(documents);
                sample[0] = SampleFetcher.sampleDocument(documents, false, SAMPLE_SIZE);
            });
        } catch (RuntimeException e) {
            Logger.warn(e, "Cannot read the indexes of " + database + "." + collection);
            MessageDialogs.showThrowableDialog(shell, "Index", e);
            return false;
        }
        // The named index may have been dropped since the caller listed it; this is reported
        // instead of opening an empty editor.
        if (indexName != null && index[0] == null) {
            MessageDialogs.showErrorMessage(shell, "Index", "The index \"" + indexName + "\" no longer exists on "
                    + database + "." + collection + ".");
            return false;
        }
        // A missing "clustered" field counts as false.
        boolean clustered = index[0] != null && Boolean.TRUE.equals(index[0].get("clustered"));
        // a clustered index can't be dropped and recreated, so it is only shown
        IndexEditorModel model = new IndexEditorModel(indexName == null, readOnly || clustered, connection.getServerVersion(),
                sample[0], indexName, clustered, clustered);
        // Create mode starts from an empty definition; otherwise the definition is filled from the
        // index as read.
        model.setDefinitionModel(index[0] == null ? new IndexDefinitionModel() : IndexDefinitionModel.fromIndex(index[0]));
        IndexEditorDialog dialog = new IndexEditorDialog(shell, model, connection, database, collection);
        dialog.open();
        // dialog.applied tells the caller whether the collection's indexes changed.
        return dialog.applied;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(model.getTitle() + " - " + database + "." + collection);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        TabFolder folder = new TabFolder(area, SWT.TOP);
        // The size hint gives the tab folder an initial size of 640 by 480 pixels, and it grows
        // with the dialog.
        folder.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).hint(640, 480).build());
        fieldsPanel = new IndexFieldsOptions();
        // Every panel builds its control on the shared model, so an edit in one tab is seen by the
        // others and by validate and apply.
        addTab(folder, "Fields", fieldsPanel.createControl(model, folder));
        optionsPanel = new IndexOptionsPanel();
        addTab(folder, "Options", optionsPanel.createControl(model, folder));
        textPanel = new TextIndexOptions();
        addTab(folder, "Text", textPanel.createControl(model, folder));
        geoPanel = new GeoOptionsPanel();
        addTab(folder, "Geo", geoPanel.createControl(model, folder));
        collationPanel = new CollationPanel();
        addTab(folder, "Collation", collationPanel.createControl(model, folder));
        return area;
    }

    private static void addTab(TabFolder folder, String title, Control control) {
        TabItem item = new TabItem(folder, SWT.NONE);
        item.setText(title);
        item.setControl(control);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, JSON_BUTTON_ID, model.isReadOnly() ? "View JSON..." : "Edit JSON...", false);
        createButton(parent, IDialogConstants.OK_ID, model.getButtonText(), true);
        // A read-only dialog has no Cancel button; its OK button is the only way to close it.
        if (!model.isReadOnly()) {
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == JSON_BUTTON_ID) {
            editJson();
        } else if (buttonId == IDialogConstants.OK_ID && !model.isReadOnly()) {
            // On a validation error the dialog stays open; on success apply closes it later, from
            // finish.
            if (validate(model.getDefinitionModel())) {
                apply();
            }
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private void editJson() {
        IndexJsonDialog dialog = new IndexJsonDialog(getShell(), model.getDefinitionModel(), model.isReadOnly(),
                model.getServerConnection(), model.isServerAtLeast44());
        // The panels are reloaded only after an accepted edit in an editable dialog; the forced
        // event makes model listeners refresh even when nothing compares as changed.
        if (dialog.open() == OK && !model.isReadOnly()) {
            IndexDefinitionModel definition = model.getDefinitionModel();
            optionsPanel.updateFromModel(definition);
            textPanel.populate(definition);
            geoPanel.loadFromModel(definition);
            collationPanel.loadFromModel(definition);
            model.fireIndexInfoChangedForced();
        }
    }

    /** Checks the definition; the first problem is shown and stops the check. */
    private boolean validate(IndexDefinitionModel definition) {
        MongoServerVersion version = model.getServerConnection();
        // Field errors are checked first and shown under their own title.
        Optional<String> error = IndexMessages.fieldsError(definition.getFields(), version);
        if (error.isPresent()) {
            MessageDialogs.showErrorMessage(getShell(), "Error in Fields", error.get());
            return false;
        }
        // A false result from the options panel ends the check here; no message is shown by this
        // method for it.
        if (!optionsPanel.validate()) {
            return false;
        }
        DocumentField options = definition.getOptions();
        // Optional.or runs each later validator only while no error has been found, so only the
        // first problem is reported.
        error = IndexMessages.optionsError(options)
                .or(() -> TextOptionsValidator.validate(options))
                .or(() -> GeoOptionsValidator.validate(options))
                .or(() -> StorageEngineValidator.validate(options));
        FieldNode collation = options.getChild("collation");
        // The collation is checked only when it is an embedded document; any other value is left
        // to the validators above.
        if (error.isEmpty() && collation instanceof ObjectField collationField) {
            error = CollationValidator.validate(collationField);
        }
        // The hidden flag is checked against the server version last.
        if (error.isEmpty() && definition.isHidden() && !model.isServerAtLeast44()) {
            error = Optional.of("Hidden indexes need MongoDB 4.4 or newer.");
        }
        if (error.isPresent()) {
            MessageDialogs.showErrorMessage(getShell(), "Invalid index configuration", error.get());
            return false;
        }
        return true;
    }

    /**
     * Creates the index (after dropping the edited one) off the UI thread; the dialog closes when the server
     * built it. When the new definition fails, an edited index is recreated as it was.
     */
    private void apply() {
        Document spec = model.getDefinitionModel().toIndexSpec();
        if (spec.getString("name") == null) {
            // A definition without a name gets the one the server would give, e.g.
            // "name_1_age_-1", so the spec always carries a name.
            spec.put("name", defaultName(spec.get("key", Document.class)));
        }
        // Disabling OK stops a second apply while the worker runs; finish enables it again.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        // Reset on each attempt, so a message never reports a restore failure from an earlier
        // attempt.
        restoreFailed = false;
        getShell().setCursor(getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
        // The drop and create run off the UI thread, so the dialog stays responsive while the
        // server builds the index.
        Thread worker = new Thread(() -> {
            Exception failure = null;
            MongoDatabase db = connection.getDatabase(database);
            try {
                if (originalSpec != null) {
                    // The edited index is dropped first, because an index of the same name cannot
                    // be created while the old one still exists.
                    db.runCommand(new Document("dropIndexes", collection).append("index", model.getIndexName()));
                }
                db.runCommand(new Document("createIndexes", collection).append("indexes", List.of(spec)));
                Logger.info("Index " + spec.toJson() + " created on " + database + "." + collection);
            } catch (RuntimeException e) {
                failure = e;
                // Recreates the original index after any failure of the drop or the create; in
                // create mode restoreOriginal does nothing.
                restoreOriginal(db);
            }
            // The effectively final copy is what the UI lambda below can capture.
            Exception error = failure;
            // SWT widgets may be touched only on the UI thread, so finish runs there.
            SwtUtils.runOnUi(getShell(), () -> finish(error));
        }, "Index " + collection);
        // A daemon thread does not keep the application running if it exits while the server is
        // still building the index.
        worker.setDaemon(true);
        worker.start();
    }

    private void restoreOriginal(MongoDatabase db) {
        if (originalSpec == null) {
            return;
        }
        try {
            db.runCommand(new Document("createIndexes", collection).append("indexes", List.of(originalSpec)));
        } catch (RuntimeException e) {
            Logger.error(e, "Cannot recreate the index " + originalSpec.toJson());
            // finish reads this flag to tell the user that the index is gone.
            restoreFailed = true;
        }
    }

    private void finish(Exception error) {
        // The wait cursor and the OK button are restored on success and on failure.
        getShell().setCursor(null);
        getButton(IDialogConstants.OK_ID).setEnabled(true);
        if (error == null) {
            applied = true;
            close();
            return;
        }
        // For a server error, the message is the server's own text, without the driver's wrapping.
        String message = error instanceof MongoCommandException command ? command.getErrorMessage() : error.getMessage();
        // Three outcomes get their own text: a failed create, a failed edit whose original was
        // restored, and a failed edit whose original could not be restored, which leaves no index.
        MessageDialogs.showErrorMessage(getShell(), model.isCreateMode() ? "Create index" : "Drop and recreate index",
                (model.isCreateMode() ? "The index could not be created:\n\n" : restoreFailed
                        ? "The index could not be recreated, and the original index could not be restored; it no longer exists:\n\n"
                        : "The index could not be recreated; it was restored as it was:\n\n")
                        + message);
    }

    /** The name the server gives an index without one: field_type joined, e.g. "name_1_age_-1". */
    static String defaultName(Document keys) {
        List<String> parts = new ArrayList<>();
        // Each key becomes field_type, with whole numbers written as integers: {name: 1.0, age:
        // -1} gives "name_1_age_-1", 1.5 stays "1.5", and {text: "text"} gives "text_text".
        keys.forEach((field, type) -> parts.add(field + "_" + (type instanceof Number n && n.doubleValue() == n.intValue() ? n.intValue() : type)));
        return String.join("_", parts);
    }
}

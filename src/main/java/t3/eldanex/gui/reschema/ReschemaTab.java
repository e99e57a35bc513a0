/*
 * Edits a ReschemaJob in a form: source and target as a connection, database and collection, an
 * ordered list of transform operations, and source $lookup stages. setJob copies the job into the
 * form; the operation buttons append to the operations list, which the list widget mirrors line
 * for line; Run writes everything back into the same job and executes it. The transfer wizard gets
 * this tab as its SourceStage and changes the source or adds stages through changeSource and
 * addLookup. Add field scans sample source documents, through the stages, using scanOptions, which
 * the wizard can replace.
 */
package t3.eldanex.gui.reschema;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.eldanex.gui.schema.CollectionSelection;
import t3.eldanex.gui.schema.PageOptions;
import t3.eldanex.gui.schema.ScanMethod;
import t3.eldanex.gui.schema.SourceStage;
import t3.eldanex.gui.schema.wizard.AddFieldDialog;
import t3.eldanex.gui.transfer.TransferContext;
import t3.eldanex.gui.transfer.TransferMode;
import t3.eldanex.gui.transfer.TransferWizard;
import t3.eldanex.gui.transform.AddFieldOperation;
import t3.eldanex.gui.transform.ChangeTypeOperation;
import t3.eldanex.gui.transform.ExtractArrayOperation;
import t3.eldanex.gui.transform.InsertRelationshipOperation;
import t3.eldanex.gui.transform.Operation;
import t3.eldanex.gui.transform.TargetCollection;
import t3.eldanex.gui.transform.UnwindOperation;
import t3.tasks.ReschemaJob;
import t3.utils.bson.TextExtractor;
import t3.utils.command.CommandBuilder;
import t3.utils.docsource.ListSource;
import t3.utils.export.source.TaskRunner;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.ThemedWizardDialog;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;

/**
 * Edits and runs a reschema task: the source collection, the target collection, and the list of transform
 * operations (add field, change type, insert relationship, extract array into a foreign collection, unwind) that
 * reshape each document on its way. The source can be changed, or joined with a related collection by a $lookup
 * stage, with the transfer wizard.
 */
public class ReschemaTab extends DocumentTab implements SourceStage {

    /**
     * May be null; when it is set and alive, its title follows the job's name after each run.
     */
    private final ClosableTab tabItem;
    /**
     * Only non-folder connections, taken once at construction. Item i of both combos is entry i
     * here, which select and connectionOf rely on, so connections added later are not offered.
     */
    private final List<ConnectionConfig> connections = new ArrayList<>();
    /**
     * The order of this list is the order the operations run on each document. The list widget is
     * rebuilt from it, so a widget index is an index here.
     */
    private final List<Operation> operations = new ArrayList<>();
    /**
     * The job shown; Run writes the form into this same object.
     */
    private ReschemaJob job;
    private final Combo sourceConnection;
    private final Text sourceDatabase;
    private final Text sourceCollection;
    private final Combo targetConnection;
    private final Text targetDatabase;
    private final Text targetCollection;
    private final org.eclipse.swt.widgets.List operationList;
    /** The stages ($lookup) the source documents go through first. */
    private final List<Document> stages = new ArrayList<>();
    private final Label stagesLabel;
    /** How the source is scanned for the fields offered by Add field (the transfer wizard's scan step). */
    private PageOptions scanOptions = new PageOptions();

    private ReschemaTab(Composite parent, ClosableTab tabItem, ReschemaJob job) {
        super(parent, SWT.NONE);
        this.tabItem = tabItem;
        // Must be filled before the combos are built, since combo() adds one item per entry here.
        for (ConnectionConfig config : ConnectionManager.getInstance().getConnections()) {
            if (!config.isFolder()) {
                connections.add(config);
            }
        }
        setLayout(new GridLayout(1, false));
        Composite form = new Composite(this, SWT.NONE);
        form.setLayout(new GridLayout(4, false));
        form.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        new Label(form, SWT.NONE).setText("Source:");
        sourceConnection = combo(form);
        sourceDatabase = text(form, "database");
        sourceCollection = text(form, "collection");
        new Label(form, SWT.NONE).setText("Target:");
        targetConnection = combo(form);
        targetDatabase = text(form, "database");
        targetCollection = text(form, "collection");
        stagesLabel = new Label(form, SWT.WRAP);
        // Spans all four columns, so the stages text sits on its own row under source and target.
        stagesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
        scanOptions.setScanMethod(ScanMethod.QUICK);
        scanOptions.setCount(200);

        Composite buttons = new Composite(this, SWT.NONE);
        // Nine columns for the nine buttons, so they stay on one row.
        buttons.setLayout(new GridLayout(9, false));
        button(buttons, "Change source...", () -> transfer(TransferMode.CHANGE_SOURCE));
        button(buttons, "Add $lookup...", () -> transfer(TransferMode.LOOKUP));
        button(buttons, "Add field...", this::addField);
        button(buttons, "Change type...", this::changeType);
        button(buttons, "Insert relationship...", this::insertRelationship);
        button(buttons, "Extract array...", this::extractArray);
        button(buttons, "Unwind...", this::unwind);
        button(buttons, "Remove", this::removeSelected);
        button(buttons, "Run", this::run);

        new Label(this, SWT.NONE).setText("Operations, in the order they run on each document:");
        operationList = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
        operationList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Called last, because it selects combo items and fills the list widget, which must exist
        // by then.
        setJob(job);
    }

    public static ReschemaTab create(Composite parent, ClosableTab tabItem, ReschemaJob job) {
        ReschemaTab tab = new ReschemaTab(parent, tabItem, job);
        // initialize runs only once the constructor has built every widget.
        tab.initialize();
        return tab;
    }

    /** Shows the task in the form. */
    public void setJob(ReschemaJob job) {
        this.job = job;
        // When the id matches no connection, the combo keeps its current selection.
        select(sourceConnection, job.getSourceConnectionId());
        sourceDatabase.setText(job.getSourceDatabase() == null ? "" : job.getSourceDatabase());
        sourceCollection.setText(job.getSourceCollection() == null ? "" : job.getSourceCollection());
        TargetCollection target = job.getTarget();
        // A job without a target defaults to the source connection and database with an empty
        // collection. The source database text must already be set at this point, since the
        // fallback reads it.
        select(targetConnection, target == null ? job.getSourceConnectionId() : target.getConnectionId());
        targetDatabase.setText(target == null ? sourceDatabase.getText() : target.getCatalog());
        targetCollection.setText(target == null ? "" : target.getSchema());
        // Operations and stages are replaced, not merged, so loading a job drops what the form
        // held before.
        operations.clear();
        operations.addAll(job.getOperations());
        showOperations();
        stages.clear();
        stages.addAll(job.getStages());
        showStages();
    }

    private Combo combo(Composite parent) {
        // Read-only, so only listed connections can be chosen; the items follow the order of
        // connections.
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        connections.forEach(config -> combo.add(config.getDisplayName()));
        return combo;
    }

    private void select(Combo combo, UUID id) {
        // Compares every entry without stopping. A null id matches nothing and leaves the
        // selection as it was.
        for (int i = 0; i < connections.size(); i++) {
            if (connections.get(i).getId().equals(id)) {
                combo.select(i);
            }
        }
    }

    private UUID connectionOf(Combo combo) {
        int index = combo.getSelectionIndex();
        // No selection gives -1, which becomes null; the callers treat null as a missing
        // connection.
        return index < 0 ? null : connections.get(index).getId();
    }

    private static Text text(Composite parent, String hint) {
        Text text = new Text(parent, SWT.BORDER);
        text.setMessage(hint);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    private static void button(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.run());
    }

    private void showStages() {
        List<String> shown = new ArrayList<>();
        stages.forEach(stage -> shown.add(stage.toJson()));
        // Each stage is shown as its JSON; with no stages the label is emptied. Re-layout follows
        // because the wrapping label may change height.
        stagesLabel.setText(shown.isEmpty() ? "" : "Source stages: " + String.join(", ", shown));
        layout(true, true);
    }

    /** The open connection chosen in the combo, or null (the error is shown). */
    private Connection connect(Combo combo) {
        UUID id = connectionOf(combo);
        // Null only when no connection is selected; otherwise the result of the app's connect for
        // that id is returned.
        return id == null ? null : AppWindow.getInstance().getMongoApp().connect(id, false);
    }

    /** Opens the transfer wizard, to read from another collection or to join a related one with $lookup. */
    private void transfer(TransferMode mode) {
        Connection connection = connect(sourceConnection);
        if (connection == null) {
            MessageDialogs.showWarningMessage(getShell(), "Reschema", "Choose the source connection first.");
            return;
        }
        // The wizard works on the trimmed source names and a copy of the scan method and count, so
        // cancelling leaves scanOptions as they were.
        TransferContext context = new TransferContext(null, this, connection, sourceDatabase.getText().trim(),
                sourceCollection.getText().trim());
        context.setMode(mode);
        context.getOptions().setScanMethod(scanOptions.getScanMethod());
        context.getOptions().setCount(scanOptions.getCount());
        if (new ThemedWizardDialog(getShell(), new TransferWizard(context)).open() == Window.OK) {
            // On OK, the wizard's options are kept for later scans and later wizards.
            scanOptions = context.getOptions();
        }
    }

    @Override
    public void changeSource(CollectionSelection selection) {
        // A connection missing from the combos leaves the source combo unchanged, while the
        // database and collection still change.
        select(sourceConnection, selection.getConnection().getId());
        sourceDatabase.setText(selection.getDatabase());
        sourceCollection.setText(selection.getCollection());
    }

    @Override
    public void addLookup(Document lookupStage) {
        // Appended after the existing stages, so stages run in the order they were added.
        stages.add(lookupStage);
        showStages();
    }

    /** The fields of the source documents (after the source stages) that the scan options read; null on failure. */
    private DocumentField sourceSchema() {
        Connection connection = connect(sourceConnection);
        // A missing connection, database or collection gives null after a warning; this is the
        // only null the method returns.
        if (connection == null || sourceDatabase.getText().isBlank() || sourceCollection.getText().isBlank()) {
            MessageDialogs.showWarningMessage(getShell(), "Reschema", "Choose the source connection, database and collection.");
            return null;
        }
        var source = connection.getDatabase(sourceDatabase.getText().trim()).getCollection(sourceCollection.getText().trim());
        ScanMethod method = scanOptions.getScanMethod();
        int count = scanOptions.getCount();
        List<Document> pipeline = new ArrayList<>();
        // RANDOM samples count documents. FULL reads all documents. LAST skips all but the last
        // count documents: with 1000 documents and a count of 200 it skips 800, and with 150
        // documents the skip stays 0. Any other method, such as QUICK, takes the first count
        // documents.
        if (method == ScanMethod.RANDOM) {
            pipeline.add(new Document("$sample", new Document("size", count)));
        } else if (method != ScanMethod.FULL) {
            if (method == ScanMethod.LAST) {
                // The difference is computed as a long and then cast to int for the $skip stage.
                pipeline.add(new Document("$skip", (int) Math.max(0, source.countDocuments() - count)));
            }
            pipeline.add(new Document("$limit", count));
        }
        // The $lookup stages come after the sampling, so only the sampled documents are joined.
        pipeline.addAll(stages);
        List<Object> documents = new ArrayList<>();
        for (Document document : source.aggregate(pipeline)) {
            documents.add(CommandBuilder.fromDocument(document));
        }
        // A one-element array lets the callback assign the merged schema. An empty DocumentField
        // is returned if the callback never sets it.
        DocumentField[] schema = {new DocumentField()};
        new TaskRunner().run(new ListSource(documents, sourceCollection.getText()),
                (merged, read, skipped) -> schema[0] = (DocumentField) merged, Runnable::run).join();
        return schema[0];
    }

    private void showOperations() {
        // Rebuilt in full, keeping widget index i equal to operations index i.
        operationList.removeAll();
        for (Operation operation : operations) {
            operationList.add(operation.getDescription());
        }
    }

    /** The target collection of the form, or null (with a message) when it is incomplete. */
    private TargetCollection target() {
        String database = targetDatabase.getText().trim();
        String collection = targetCollection.getText().trim();
        // connectionOf is read twice; both reads give the same id, as nothing changes the combo in
        // between.
        if (connectionOf(targetConnection) == null || database.isEmpty() || collection.isEmpty()) {
            MessageDialogs.showWarningMessage(getShell(), "Reschema", "Choose the target connection, database and collection first.");
            return null;
        }
        return TargetCollection.of(connectionOf(targetConnection), database, collection);
    }

    private void add(Operation operation) {
        operations.add(operation);
        showOperations();
    }

    private void addField() {
        TargetCollection target = target();
        // The target is checked before the source is scanned, so a missing target gives its
        // message without a scan.
        DocumentField schema = target == null ? null : sourceSchema();
        if (schema == null) {
            return;
        }
        List<String> existing = new ArrayList<>();
        // The top-level field names of the scanned schema are passed to the dialog.
        for (Object field : schema.getChildren()) {
            existing.add(((FieldNode) field).getName());
        }
        AddFieldDialog dialog = new AddFieldDialog(getShell(), schema, existing);
        if (dialog.open() != Window.OK) {
            return;
        }
        // With no field picked in the schema, the new field is added with the chosen type.
        if (dialog.getSelectedField() == null) {
            add(new AddFieldOperation(target, dialog.getFieldName(), "", dialog.getFieldType()));
            return;
        }
        // A picked field is copied by its path. If a type was chosen as well, a ChangeType follows
        // right after, so the conversion runs on the copied value.
        add(new AddFieldOperation(target, dialog.getFieldName(), "", dialog.getSelectedField().getPath()));
        if (dialog.getFieldType() != FieldType.UNKNOWN) {
            add(new ChangeTypeOperation(target, dialog.getFieldName(), dialog.getFieldType(), null));
        }
    }

    private void changeType() {
        TargetCollection target = target();
        String[] values = target == null ? null : ask("Change type", "Field path", "New type (e.g. String, Int32, Double)",
                "Value when a value can't be converted");
        // The path is required, and a cancelled dialog or missing target gives null here.
        if (values == null || values[0].isEmpty()) {
            return;
        }
        FieldType type = FieldType.fromString(values[1]);
        if (type == FieldType.UNKNOWN) {
            MessageDialogs.showWarningMessage(getShell(), "Reschema", "Unknown type '" + values[1] + "'.");
            return;
        }
        // An empty fallback becomes null. Otherwise the text is converted from a string to the new
        // type, so "0" with Int32 gives the number 0.
        add(new ChangeTypeOperation(target, values[0], type, values[2].isEmpty() ? null
                : new TextExtractor().convert(FieldType.STRING, values[2], type)));
    }

    private void insertRelationship() {
        TargetCollection target = target();
        String[] values = target == null ? null : ask("Insert relationship", "Key field name", "Related collection");
        if (values == null || values[0].isEmpty() || values[1].isEmpty()) {
            return;
        }
        // The related collection is looked up in the target's connection and catalog, so only its
        // name is asked for.
        add(new InsertRelationshipOperation(values[0], target, TargetCollection.of(target.getConnectionId(), target.getCatalog(), values[1])));
    }

    private void extractArray() {
        TargetCollection target = target();
        String[] values = target == null ? null : ask("Extract array", "Array field path", "Foreign collection",
                "Replace each element by its key (yes/no)");
        if (values == null || values[0].isEmpty() || values[1].isEmpty()) {
            return;
        }
        // Any answer starting with y, in any case ("yes", "Y"), turns replacing on; an empty
        // answer turns it off.
        add(new ExtractArrayOperation(target, TargetCollection.of(target.getConnectionId(), target.getCatalog(), values[1]),
                values[0], values[2].toLowerCase().startsWith("y")));
    }

    private void unwind() {
        TargetCollection target = target();
        String[] values = target == null ? null : ask("Unwind", "Field path to unwind (one document per element)");
        if (values == null || values[0].isEmpty()) {
            return;
        }
        // each copy gets the element where the array was, through an ADD that takes it from the element
        int dot = values[0].lastIndexOf('.');
        AddFieldOperation element = new AddFieldOperation(target, values[0].substring(dot + 1), dot < 0 ? "" : values[0].substring(0, dot), "");
        // The element is added while the source value is retained, as setRetainSource(true) asks.
        element.setRetainSource(true);
        // Wrapped in an ArrayList so the unwind gets a modifiable list instead of the fixed
        // List.of.
        add(new UnwindOperation(target, values[0], new ArrayList<>(List.of(element))));
    }

    private void removeSelected() {
        int index = operationList.getSelectionIndex();
        // Nothing happens without a selection; otherwise the widget index removes the matching
        // operation.
        if (index >= 0) {
            operations.remove(index);
            showOperations();
        }
    }

    /** Writes the form into the task and runs it. */
    private void run() {
        TargetCollection target = target();
        String database = sourceDatabase.getText().trim();
        String collection = sourceCollection.getText().trim();
        // The target is checked first, so its warning shows before the source warning.
        if (target == null) {
            return;
        }
        if (connectionOf(sourceConnection) == null || database.isEmpty() || collection.isEmpty()) {
            MessageDialogs.showWarningMessage(getShell(), "Reschema", "Choose the source connection, database and collection.");
            return;
        }
        // Every part of the form is written into the job before execute, so the run uses exactly
        // what the form shows.
        job.setSource(connectionOf(sourceConnection), database, collection);
        job.setTarget(target);
        job.setOperations(operations);
        job.setStages(stages);
        job.execute(false);
        if (tabItem != null && !tabItem.isDisposed()) {
            // The tab title is updated from the job's name only after execute has been called.
            tabItem.setText(job.getName());
        }
    }

    /** Asks for the values of the labelled fields; null when cancelled. */
    private String[] ask(String title, String... labels) {
        String[] values = new String[labels.length];
        Text[] texts = new Text[labels.length];
        // Builds one labelled text field for each label; the returned array has one value per
        // label, in the same order.
        Dialog dialog = new Dialog(getShell()) {
            @Override
            protected void configureShell(Shell shell) {
                super.configureShell(shell);
                shell.setText(title);
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite area = (Composite) super.createDialogArea(parent);
                area.setLayout(new GridLayout(2, false));
                for (int i = 0; i < labels.length; i++) {
                    new Label(area, SWT.NONE).setText(labels[i] + ":");
                    texts[i] = new Text(area, SWT.BORDER);
                    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
                    // A width hint of 240 gives the fields a usable width, since an empty Text is
                    // otherwise narrow.
                    data.widthHint = 240;
                    texts[i].setLayoutData(data);
                }
                return area;
            }

            @Override
            protected void okPressed() {
                // The texts are read before super.okPressed closes the dialog and disposes them.
                // The values are trimmed, so spaces alone give an empty value.
                for (int i = 0; i < labels.length; i++) {
                    values[i] = texts[i].getText().trim();
                }
                super.okPressed();
            }
        };
        return dialog.open() == Window.OK ? values : null;
    }
}

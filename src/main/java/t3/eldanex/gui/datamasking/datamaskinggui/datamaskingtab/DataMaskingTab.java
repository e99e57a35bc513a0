/*
 * Builds a form for source and target, a field tree and a log, and keeps the task, a TabState and
 * the widgets in step. Reading fields samples the source collection on a background thread and
 * feeds the documents into the TabState's target model. Each later change to the tree goes through
 * perform, which executes an UndoableAction, pushes it onto the history when it succeeds and
 * refreshes the views; model changes run inside runInModel so the tree is rebuilt from the model
 * afterwards. Run writes the form, the target, the added fields and every action other than Keep
 * back into the task before executing it.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.NamedThread;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.actions.AddChildFieldAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.actions.ChangeTargetAction;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.model.FieldPath;
import t3.utils.sqlexport.model.FieldType2;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import task.model.DataMaskingJob;

/**
 * Edits and runs a data masking task: the source collection, the fields of its documents (read from a sample) with
 * what is done with each (kept, removed, replaced by *** or a hash, set to null), fields added to every document,
 * and the target collection. Changes are logged and can be undone and redone; Run copies the source into the
 * target with the fields masked.
 */
public class DataMaskingTab extends DocumentTab implements ModelRunner, DataMaskingHost, TabContext, SourceHost {

    /**
     * Maximum number of source documents read by sample().
     */
    private static final int SAMPLE = 100;

    private final DataMaskingJob job;
    private final TabState tabState;
    /**
     * Only non-folder configurations; both combos list them in this order, so a combo index is an
     * index into this list.
     */
    private final List<ConnectionConfig> connections = new ArrayList<>();
    /**
     * Holds only actions whose execute returned true; the Undo and Redo buttons pop from it.
     */
    private final UndoStack<UndoableAction> history = new UndoStack<>();
    private final Combo sourceConnection;
    private final Text sourceDatabase;
    private final Text sourceCollection;
    private final Combo targetConnection;
    private final Label targetLabel;
    private final MaskingTree fieldTree;
    private final org.eclipse.swt.widgets.List logList;
    private final Button undoButton;
    private final Button redoButton;
    private final AddChildFieldAction addChildField;
    private final ChangeTargetAction changeTarget;

    private DataMaskingTab(Composite parent, ClosableTab tabItem, UUID connectionId, DataMaskingJob job) {
        super(parent, SWT.NONE);
        this.job = job;
        TargetSettings settings = new TargetSettings();
        // The target's connection id falls back to the task's target connection id when the task
        // stores no connection id.
        settings.setConnectionId(job.getSettings().getConnectionId() != null ? job.getSettings().getConnectionId()
                : job.getSettings().getTargetConnectionId());
        settings.setTargetConnectionId(job.getSettings().getTargetConnectionId());
        // TabState carries the target database and collection as its catalog and schema, which
        // refreshViews and run read back.
        tabState = TabState.create(settings, job.getTargetDatabase(), job.getTargetCollection());
        tabState.setSource(job.getSourceDatabase(), job.getSourceCollection());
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
        // A task without a source connection starts on the connection the tab was opened for.
        UUID source = job.getSourceConnectionId() != null ? job.getSourceConnectionId() : connectionId;
        sourceConnection = connectionCombo(form, source);
        sourceDatabase = text(form, job.getSourceDatabase(), "database");
        sourceCollection = text(form, job.getSourceCollection(), "collection");
        new Label(form, SWT.NONE).setText("Target:");
        targetConnection = connectionCombo(form, settings.getConnectionId());
        // Choosing a target connection sets both ids in the tab's settings, so run later uses that
        // connection for both.
        targetConnection.addListener(SWT.Selection, e -> {
            tabState.getTargetSettings().setConnectionId(connectionOf(targetConnection));
            tabState.getTargetSettings().setTargetConnectionId(connectionOf(targetConnection));
        });
        targetLabel = new Label(form, SWT.NONE);
        targetLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button changeTargetButton = new Button(form, SWT.PUSH);
        changeTargetButton.setText("Change target...");
        changeTargetButton.setToolTipText("Pick the target collection (or use the collection selected in the connection tree)");

        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayout(new GridLayout(5, false));
        Button load = button(buttons, "Read fields", "Read the fields of the source collection from a sample of its documents");
        Button add = button(buttons, "Add field...", "Add a field to every masked document, below the selected field");
        undoButton = button(buttons, "Undo", null);
        redoButton = button(buttons, "Redo", null);
        Button run = button(buttons, "Run", "Copy the source into the target with the fields masked");

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fieldTree = new MaskingTree(sash, SWT.NONE);
        logList = new org.eclipse.swt.widgets.List(sash, SWT.BORDER | SWT.V_SCROLL);
        // The field tree gets three quarters of the height and the log the rest.
        sash.setWeights(new int[] {75, 25});

        // The add-field and change-target actions are built once, with this tab as their host,
        // after fieldTree has been assigned.
        addChildField = AddChildFieldAction.create(this);
        changeTarget = ChangeTargetAction.create(this);
        // Every change of a field's action in the tree is wrapped in a RuleChange, so it lands in
        // the history and can be undone.
        fieldTree.setRuleListener((node, action) -> perform(new RuleChange(node, action)));
        load.addListener(SWT.Selection, e -> readFields(false));
        add.addListener(SWT.Selection, e -> perform(addChildField));
        changeTargetButton.addListener(SWT.Selection, e -> perform(changeTarget));
        // An empty history pops nothing; a popped RuleChange refreshes the views itself because
        // its undo and redo go through runInModel.
        undoButton.addListener(SWT.Selection, e -> history.popUndo().ifPresent(UndoableAction::undo));
        redoButton.addListener(SWT.Selection, e -> history.popRedo().ifPresent(UndoableAction::redo));
        run.addListener(SWT.Selection, e -> run());

        // The target model reads documents through sample(), which uses the source stored in the
        // task.
        tabState.getTargetModel().setSource(this::sample);
        fieldTree.applyModel(tabState.getTargetModel());
        refreshViews();
        // Fields are read at once, with the saved rules restored, only when the task already names
        // a source database and collection and a source connection is selected.
        if (job.getSourceDatabase() != null && job.getSourceCollection() != null && connectionOf(sourceConnection) != null) {
            readFields(true);
        }
    }

    public static DataMaskingTab create(Composite parent, ClosableTab tabItem, UUID connectionId, DataMaskingJob job) {
        // initialize runs only after the constructor has created every widget.
        DataMaskingTab tab = new DataMaskingTab(parent, tabItem, connectionId, job);
        tab.initialize();
        return tab;
    }

    private Combo connectionCombo(Composite parent, UUID selected) {
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        // Item i of the combo is connections.get(i); if no id matches, nothing is selected and
        // connectionOf returns null.
        for (int i = 0; i < connections.size(); i++) {
            combo.add(connections.get(i).getDisplayName());
            if (connections.get(i).getId().equals(selected)) {
                combo.select(i);
            }
        }
        return combo;
    }

    private static Text text(Composite parent, String value, String hint) {
        Text text = new Text(parent, SWT.BORDER);
        text.setText(value == null ? "" : value);
        text.setMessage(hint);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    private static Button button(Composite parent, String text, String tooltip) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setToolTipText(tooltip);
        return button;
    }

    private UUID connectionOf(Combo combo) {
        int index = combo.getSelectionIndex();
        // A selection index of -1 means nothing is selected and gives null.
        return index < 0 ? null : connections.get(index).getId();
    }

    /** A sample of the source documents (blocking). */
    private List<Document> sample() {
        // Reads the source stored in the task, not the form fields, so applySource must run first
        // for form edits to count; any missing part yields an empty list.
        UUID id = job.getSourceConnectionId();
        List<Document> documents = new ArrayList<>();
        if (id == null || job.getSourceDatabase() == null || job.getSourceCollection() == null) {
            return documents;
        }
        try {
            // A failed connection or query is logged, and whatever documents holds by then is
            // returned, often empty.
            Connection connection = AppWindow.getInstance().getMongoApp().connect(id, false);
            if (connection != null) {
                connection.getDatabase(job.getSourceDatabase()).getCollection(job.getSourceCollection()).find()
                        .limit(SAMPLE).into(documents);
            }
        } catch (RuntimeException e) {
            Logger.warn(e, "Could not read the source documents of data masking");
        }
        return documents;
    }

    /** Copies the source chosen in the form into the task; false with a message when it is incomplete. */
    private boolean applySource() {
        // Trimmed so that entries of only whitespace count as empty.
        String database = sourceDatabase.getText().trim();
        String collection = sourceCollection.getText().trim();
        if (connectionOf(sourceConnection) == null || database.isEmpty() || collection.isEmpty()) {
            MessageDialogs.showWarningMessage(getShell(), "Data Masking", "Choose the source connection, database and collection.");
            return false;
        }
        // Both the task and the TabState receive the source, so sample() and the tab state agree.
        job.setSourceConnectionId(connectionOf(sourceConnection));
        job.setSource(database, collection);
        tabState.setSource(database, collection);
        return true;
    }

    /** Reads the source's fields in the background; with restore, the task's saved rules are applied to them. */
    private void readFields(boolean restore) {
        // Nothing is read unless the form names a complete source; applySource has already shown
        // the warning.
        if (!applySource()) {
            return;
        }
        // sample() blocks on the database, so it runs on its own thread; the result comes back
        // through runAsync, and the model work runs inside runInModel, which reapplies the model
        // to the tree and refreshes the views.
        new NamedThread(() -> {
            List<Document> documents = sample();
            runAsync(() -> runInModel(() -> {
                TargetModel model = tabState.getTargetModel();
                // refreshFull runs while the model's source returns the documents already read;
                // the live sample() source is put back right after.
                model.setSource(() -> documents);
                model.refreshFull();
                model.setSource(this::sample);
                // Saved rules are applied only on the read started when the tab opens; a read
                // started by the button does not reapply them.
                if (restore) {
                    applySavedRules(model.getRoot());
                }
                // The log reports how many documents were actually read, at most SAMPLE.
                tabState.getLogPanel().getMessageList().add(LogEntry.createEntry(
                        "Read the fields of " + documents.size() + " documents", job.getSourceDatabase() + "." + job.getSourceCollection()));
            }));
        }, "DataMasking::readFields").start();
    }

    /**
     * Added fields go in before the rules so that rules on added fields find their nodes. Each
     * dotted path is walked from the root: for address.zip, the node address must exist, and zip
     * is inserted under it unless already present; a path whose parents are missing is skipped.
     */
    private void applySavedRules(FieldNode root) {
        for (String path : job.getAddedFields()) {
            FieldNode parent = root;
            String[] names = path.split("\\.");
            for (int i = 0; i < names.length - 1 && parent != null; i++) {
                parent = parent.getChild(names[i]);
            }
            if (parent != null && parent.getChild(names[names.length - 1]) == null) {
                parent.insertChild(new FieldNode(parent, new FieldPath(null, names[names.length - 1], FieldType2.DEFAULT)), true);
            }
        }
        // A rule applies to every descendant whose full path equals its key; a stored method that
        // no action knows becomes KEEP.
        for (Map.Entry<String, String> rule : job.getRules().entrySet()) {
            for (FieldNode node : root.getDescendants()) {
                if (node.getFullPath().equals(rule.getKey())) {
                    node.setChildAction(ChildFieldAction.ofMethod(rule.getValue()));
                }
            }
        }
    }

    /**
     * A false result from execute leaves the history and the views untouched.
     */
    private void perform(UndoableAction action) {
        if (action.execute()) {
            history.push(action);
            refreshViews();
        }
    }

    @Override
    public void runInModel(Runnable change) {
        // After the change the tree is rebuilt from the model, then the other views are refreshed.
        change.run();
        fieldTree.applyModel(tabState.getTargetModel());
        refreshViews();
    }

    @Override
    public void refreshViews() {
        // Returns early once the tab is disposed, so no widget of a closed tab is touched.
        if (isDisposed()) {
            return;
        }
        // A missing or empty catalog shows as no target; otherwise catalog and schema are joined
        // with a dot, such as db.coll.
        targetLabel.setText(tabState.getCatalog() == null || tabState.getCatalog().isEmpty() ? "(no target collection)"
                : tabState.getCatalog() + "." + tabState.getSchema());
        // The log list is rebuilt from the message list each time and scrolled to its last entry.
        logList.removeAll();
        for (LogEntry entry : tabState.getLogPanel().getMessageList()) {
            logList.add(entry.toString());
        }
        if (logList.getItemCount() > 0) {
            logList.setTopIndex(logList.getItemCount() - 1);
        }
        // Undo and Redo are enabled only while the history has something to pop.
        undoButton.setEnabled(history.canUndo());
        redoButton.setEnabled(history.canRedo());
        fieldTree.refresh();
        layout(true, true);
        super.refreshViews();
    }

    @Override
    public MaskingTree getFieldTree() {
        return fieldTree;
    }

    @Override
    public TabState getTabState() {
        return tabState;
    }

    /** The nodes selected in the window's connection tree. */
    @Override
    public List<?> getSelection() {
        // Each selected tree item contributes its data object; with no window or no tree panel the
        // list is empty.
        List<Object> selection = new ArrayList<>();
        if (AppWindow.getInstance() != null && AppWindow.getInstance().getTreePanel() != null) {
            for (TreeItem item : AppWindow.getInstance().getTreePanel().getSelectedItems()) {
                selection.add(item.getData());
            }
        }
        return selection;
    }

    /** Writes the form and the fields into the task and runs it. */
    private void run() {
        if (!applySource()) {
            return;
        }
        // A target needs a non-empty catalog and a non-null schema.
        if (tabState.getCatalog() == null || tabState.getCatalog().isEmpty() || tabState.getSchema() == null) {
            MessageDialogs.showWarningMessage(getShell(), "Data Masking", "Choose the target collection first (Change target...).");
            return;
        }
        // The target connection id falls back to the settings' connection id when it is null.
        UUID target = tabState.getTargetSettings().getTargetConnectionId() != null
                ? tabState.getTargetSettings().getTargetConnectionId() : tabState.getTargetSettings().getConnectionId();
        job.getSettings().setConnectionId(tabState.getTargetSettings().getConnectionId());
        job.getSettings().setTargetConnectionId(target);
        job.setTarget(tabState.getCatalog(), tabState.getSchema());
        // Rules and added fields are rebuilt from the tree on every run, so a field set back to
        // Keep leaves no stale rule.
        job.getRules().clear();
        job.getAddedFields().clear();
        for (FieldNode node : tabState.getTargetModel().getRoot().getDescendants()) {
            // The root has no parent and is not a field of its own.
            if (node.getParent() == null) {
                continue;
            }
            if (node.isAdded()) {
                job.getAddedFields().add(node.getFullPath());
            }
            // KEEP has no method, so kept fields produce no rule; a field set to HASH is stored as
            // its full path mapped to hash.
            if (node.getChildAction().getMethod() != null) {
                job.getRules().put(node.getFullPath(), node.getChildAction().getMethod());
            }
        }
        tabState.getLogPanel().getMessageList().add(LogEntry.createMessage("Masking " + job.getSourceDatabase() + "."
                + job.getSourceCollection() + " into " + tabState.getCatalog() + "." + tabState.getSchema()));
        refreshViews();
        job.execute(false);
    }

    /** Changing what is done with one field, undoable. */
    private final class RuleChange implements UndoableAction {

        private final FieldNode node;
        private final ChildFieldAction before;
        private final ChildFieldAction after;

        RuleChange(FieldNode node, ChildFieldAction after) {
            this.node = node;
            // Read from the node when the change is created, before execute, so undo restores the
            // action the field had at that moment.
            this.before = node.getChildAction();
            this.after = after;
        }

        /**
         * Runs through runInModel, so each change, undo or redo refreshes the tree and adds a log
         * entry prefixed with Undo: or Redo: where that applies; the entry's context is the
         * parent's path, empty for the root.
         */
        private void set(ChildFieldAction action, String prefix) {
            runInModel(() -> {
                node.setChildAction(action);
                tabState.getLogPanel().getMessageList().add(LogEntry.createEntry(prefix + "Masking of '" + node.getName()
                        + "' set to " + action.getLabel(), node.getParent() == null ? "" : node.getParent().getFullPath()));
            });
        }

        @Override
        public boolean execute() {
            set(after, "");
            // Always succeeds, so every rule change is pushed onto the history.
            return true;
        }

        @Override
        public void undo() {
            set(before, "Undo: ");
        }

        @Override
        public void redo() {
            set(after, "Redo: ");
        }
    }
}

/*
 * A dialog built from a ConflictsSpec. createDialogArea lays out the conflict table, two read-only
 * JSON panes for the selected conflict's restored and live documents, and the restore options.
 * okPressed turns the widget state into the mode, the skipped ids, the re-create flag, the target
 * collection and the error policy. Before okPressed runs, the getters return the defaults set in
 * the fields and the constructor. The dialog itself writes nothing.
 */
package app.history;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.mongodb.MongoClientSettings;

import app.evnorio.DiffRecord;
import app.utils.connman.Connection;
import t3.capture.ActionType;
import t3.history.ConflictSet;
import t3.history.conflicts.ConflictsSpec;
import t3.utils.swt.tabs.ClosableTab;

/**
 * Asks how to restore a history entry whose documents changed since it was recorded: lists the
 * conflicting documents (the version the history restores beside the current one) and lets the
 * user overwrite the checked ones or skip them all, re-create documents deleted since, restore into
 * another collection, and go on or stop when a document fails. The dialog belongs to the shell of
 * the tab the restore was started from.
 */
class HoverCanvas extends Dialog {

    /** How conflicting documents are treated. */
    enum Mode {
        /** Every conflicting document is overwritten. */
        OVERWRITE_ALL,
        /** Only the checked conflicting documents are overwritten. */
        OVERWRITE_CHECKED,
        /** Conflicting documents are left as they are. */
        SKIP_CONFLICTS
    }

    /** What happens when a document cannot be written. */
    enum OnError {
        STOP,
        CONTINUE
    }

    /**
     * Indented JSON settings for both document panes, shared by every instance.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().indent(true).build();

    private final String collectionName;
    private final Connection connection;
    private final DiffRecord sourceRecord;
    private final DiffRecord targetRecord;
    private final ConflictsSpec spec;

    private CheckboxTableViewer table;
    private Text historyText;
    private Text liveText;
    private Button overwriteButton;
    private Button recreateButton;
    private Text targetText;
    private Button continueButton;

    /**
     * These stay at their defaults unless okPressed runs, so a caller must check what open
     * returned before reading them.
     */
    private Mode mode = Mode.OVERWRITE_ALL;
    /**
     * Insertion-ordered, so the skipped ids keep the order of the conflict list they are taken
     * from.
     */
    private final Set<Object> skipped = new LinkedHashSet<>();
    private boolean recreate;
    private String target;
    private OnError policy = OnError.STOP;

    HoverCanvas(Shell shell, String collectionName, Connection connection, DiffRecord sourceRecord,
                DiffRecord targetRecord, ConflictsSpec spec, ClosableTab tabItem) {
        super(shell);
        this.collectionName = collectionName;
        this.connection = connection;
        this.sourceRecord = sourceRecord;
        this.targetRecord = targetRecord;
        this.spec = spec;
        // The target starts as the target record's collection; okPressed replaces it with the text
        // field's contents.
        this.target = targetRecord.getCollection();
        // RESIZE is added to the inherited dialog style so the window and its sash panes can be
        // enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Restore conflicts - " + collectionName);
        shell.setSize(820, 620);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));
        ConflictSet conflicts = spec.getConflicts();
        // prepare runs only while the title is empty, before the title and the items are read
        // below.
        if (conflicts.getTitle().isEmpty()) {
            conflicts.prepare();
        }
        Label title = new Label(area, SWT.WRAP);
        title.setText(conflicts.getTitle() + " (" + sourceRecord.getDatabase() + "." + sourceRecord.getCollection()
                + " on " + connection.getDisplayName() + ").\nChoose how to restore them.");
        title.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        SashForm sash = new SashForm(area, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createTable(sash, conflicts);
        SashForm documents = new SashForm(sash, SWT.HORIZONTAL);
        historyText = documentPane(documents, "Collection History (restored)");
        liveText = documentPane(documents, "Current document");
        // The first conflict is shown once both document panes exist.
        if (!conflicts.getItems().isEmpty()) {
            // Selecting on the SWT table fires no viewer event, so the viewer's selection is set
            // to itself; that fires the listener that fills both panes.
            table.getTable().setSelection(0);
            table.setSelection(table.getSelection());
        }
        // The table gets two fifths of the height and the document panes the rest.
        sash.setWeights(40, 60);

        Group options = new Group(area, SWT.NONE);
        options.setText("Restore options");
        options.setLayout(new GridLayout(2, false));
        options.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // The two radios share one group, so SWT keeps exactly one of them selected; only the
        // overwrite button is kept, because okPressed tests it alone.
        overwriteButton = radio(options, "Overwrite the checked conflicting documents", true);
        radio(options, "Skip all conflicting documents", false);
        recreateButton = new Button(options, SWT.CHECK);
        recreateButton.setText("Re-create documents deleted since the change");
        recreateButton.setSelection(true);
        // Re-creating applies only to Update entries. For any other action type the box stays
        // checked but disabled, and okPressed then reads it as off.
        recreateButton.setEnabled(spec.getActionType() == ActionType.Update);
        recreateButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        new Label(options, SWT.NONE).setText("Restore into collection:");
        targetText = new Text(options, SWT.BORDER);
        targetText.setText(target);
        targetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Restore is disabled while the target is blank; getButton returns null until the button
        // bar exists, and the check covers that case.
        targetText.addModifyListener(e -> {
            Button ok = getButton(IDialogConstants.OK_ID);
            if (ok != null) {
                ok.setEnabled(!targetText.getText().isBlank());
            }
        });
        continueButton = new Button(options, SWT.CHECK);
        continueButton.setText("Continue with the other documents when one cannot be restored");
        continueButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return area;
    }

    private void createTable(Composite parent, ConflictSet conflicts) {
        // SINGLE selection keeps one conflict in the panes; the checkboxes, not the selection,
        // decide what gets overwritten.
        table = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        table.getTable().setHeaderVisible(true);
        column("_id", 260, item -> String.valueOf(item.id()));
        column("Conflict", 420, ConflictSet.Item::reason);
        table.setContentProvider(ArrayContentProvider.getInstance());
        table.setInput(conflicts.getItems());
        // Every conflict starts checked, so pressing Restore without changes overwrites them all.
        table.setAllChecked(true);
        table.addSelectionChangedListener(event -> {
            Object first = ((IStructuredSelection) event.getSelection()).getFirstElement();
            if (first instanceof ConflictSet.Item item) {
                historyText.setText(toJson(item.restored()));
                // A conflict with no live document shows a marker text, while a null restored
                // document gives an empty pane through toJson.
                liveText.setText(item.live() == null ? "(no document)" : toJson(item.live()));
            }
        });
    }

    /**
     * Adds a left-aligned column whose label provider applies the given function to ConflictSet
     * items and shows empty text for anything else.
     */
    private void column(String title, int width, java.util.function.Function<ConflictSet.Item, String> text) {
        TableViewerColumn column = new TableViewerColumn(table, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return element instanceof ConflictSet.Item item ? text.apply(item) : "";
            }
        });
    }

    private static Text documentPane(Composite parent, String title) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(1, false));
        Text text = new Text(group, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return text;
    }

    private static Button radio(Composite parent, String text, boolean selected) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        button.setSelection(selected);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return button;
    }

    /**
     * Encodes with the Document codec from the driver's default codec registry; null gives an
     * empty string.
     */
    private static String toJson(Document document) {
        return document == null ? ""
                : document.toJson(JSON, MongoClientSettings.getDefaultCodecRegistry().get(Document.class));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Restore", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // Emptied first, so only the current widget state decides which ids are skipped.
        skipped.clear();
        Set<Object> checked = new HashSet<>();
        // Checked rows are collected by id, so the test below matches conflicts by id equality.
        for (Object element : table.getCheckedElements()) {
            checked.add(((ConflictSet.Item) element).id());
        }
        for (ConflictSet.Item item : spec.getConflicts().getItems()) {
            // An id is skipped when skip-all is chosen or its row is unchecked. For example, with
            // three conflicts, overwrite chosen and one row unchecked, one id is skipped and the
            // mode becomes OVERWRITE_CHECKED.
            if (!overwriteButton.getSelection() || !checked.contains(item.id())) {
                skipped.add(item.id());
            }
        }
        // With skip-all every id lands in skipped, so the filter is empty only under
        // OVERWRITE_ALL.
        if (!overwriteButton.getSelection()) {
            mode = Mode.SKIP_CONFLICTS;
        } else {
            mode = skipped.isEmpty() ? Mode.OVERWRITE_ALL : Mode.OVERWRITE_CHECKED;
        }
        // A box that is checked but disabled counts as off, so entries that are not Update never
        // re-create documents.
        recreate = recreateButton.getEnabled() && recreateButton.getSelection();
        // Trimmed, so leading and trailing spaces never reach the collection name.
        target = targetText.getText().trim();
        // An unchecked box gives STOP, which is also the default.
        policy = continueButton.getSelection() ? OnError.CONTINUE : OnError.STOP;
        super.okPressed();
    }

    Mode getMode() {
        return mode;
    }

    /** The _ids of the conflicting documents left as they are. */
    Set<Object> getFilter() {
        return skipped;
    }

    /** Whether documents deleted since the change are created again. */
    boolean getOptions() {
        return recreate;
    }

    /** The collection restored into. */
    String getTarget() {
        return target;
    }

    OnError getPolicy() {
        return policy;
    }
}

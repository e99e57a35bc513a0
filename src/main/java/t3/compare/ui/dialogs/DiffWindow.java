/*
 * Dialog that edits one collection pair's comparison settings. createDialogArea builds the form
 * from the row's current values. setDocument fills the list of source field paths, whether it is
 * called before or after the controls exist, and a double-click appends the picked path to
 * whichever field box last had focus. okPressed checks the queries, the tolerance and the match
 * fields, and writes back into the row's records and filter lists only when all of them pass; any
 * failure shows an error and keeps the dialog open.
 */
package t3.compare.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import app.diff.row.TreeDiffRow;
import app.evnorio.DiffRecord;
import app.evnorio.FieldFilter;
import app.evnorio.FieldFilters;
import app.utils.connman.ConnectionConfig;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import t3.compare.model.FieldMode;
import t3.compare.model.MatchType;

/**
 * Configures one collection pair of a comparison: the queries that select the documents on each side, the fields
 * documents are matched on (_id or chosen fields), which fields are compared, and the value rules. The fields of the
 * source collection, once read, are offered for picking. OK writes the settings into the pair.
 */
public class DiffWindow extends Dialog {

    /**
     * The row is changed in place on OK. The two configs are only used for the query labels.
     */
    private final TreeDiffRow row;
    private final ConnectionConfig source;
    private final ConnectionConfig target;

    private Text sourceQuery;
    private Text targetQuery;
    private Button matchId;
    private Button matchFields;
    private Text matchFieldsText;
    private Button compareAll;
    private Button compareIgnore;
    private Text ignoreText;
    private Button compareSpecific;
    private Text specificText;
    private Spinner batchSize;
    private Button numbersEqually;
    private Button floatTolerance;
    private Text toleranceText;
    private Button nullAsMissing;
    private org.eclipse.swt.widgets.List fieldList;
    /**
     * The field box that last gained focus and receives picked paths; null until one has had
     * focus.
     */
    private Text lastFieldText;
    /**
     * Kept so that a document supplied before the controls exist can be shown once
     * createDialogArea builds the list.
     */
    private DocumentField pendingDocument;

    public DiffWindow(Shell parent, TreeDiffRow row, ConnectionConfig source, ConnectionConfig target) {
        super(parent);
        this.row = row;
        this.source = source;
        this.target = target;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Configure comparison: " + row.getSourceRecord() + " \u2192 " + row.getTargetRecord());
    }

    /** The sampled fields of the source collection, offered for picking; may come before or after the dialog opens. */
    public void setDocument(DocumentField document) {
        pendingDocument = document;
        // Before the list exists the document is only stored; createDialogArea replays it through
        // setDocument(pendingDocument).
        if (fieldList != null && !fieldList.isDisposed()) {
            fieldList.removeAll();
            if (document != null) {
                for (FieldNode node : (List<FieldNode>) document.getDescendants()) {
                    // The root node and nodes with an empty path are left out of the list.
                    if (node != document && !node.getPath().isEmpty()) {
                        fieldList.add(node.getPath());
                    }
                }
            }
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));

        Composite left = new Composite(area, SWT.NONE);
        left.setLayout(new GridLayout(2, false));
        left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        DiffRecord src = row.getSourceRecord();
        DiffRecord tgt = row.getTargetRecord();
        sourceQuery = labelled(left, "Source query (" + name(source) + ", " + src + "):", src.getFilterQuery());
        targetQuery = labelled(left, "Target query (" + name(target) + ", " + tgt + "):", tgt.getFilterQuery());

        Group match = group(left, "Match documents on");
        // _id is selected when the row matches all fields or has no match fields, which requires
        // row.matchFields() to be non-null whenever matchAllFields is false.
        matchId = radio(match, "_id", row.matchAllFields() || row.matchFields().isEmpty());
        // The empty label fills the second grid column, so the next radio button starts a new row.
        new Label(match, SWT.NONE);
        matchFields = radio(match, "These fields:", !matchId.getSelection());
        matchFieldsText = fieldText(match, row.matchFields());

        Group compare = group(left, "Compare");
        // A row with no mode opens as comparing all fields.
        FieldMode mode = row.mode() == null ? FieldMode.ALL_FIELDS : row.mode();
        compareAll = radio(compare, "All fields", mode == FieldMode.ALL_FIELDS);
        new Label(compare, SWT.NONE);
        compareIgnore = radio(compare, "All fields except:", mode == FieldMode.IGNORE_FIELDS);
        ignoreText = fieldText(compare, row.ignoredFields());
        compareSpecific = radio(compare, "Only these fields:", mode == FieldMode.SPECIFIC_FIELDS);
        specificText = fieldText(compare, row.specificFields());

        Group rules = group(left, "Options");
        new Label(rules, SWT.NONE).setText("Batch size (0 = server default):");
        batchSize = new Spinner(rules, SWT.BORDER);
        // The arguments are selection, minimum, maximum, digits, increment and page increment: a
        // negative batch size shows as 0, and the range is 0 to 100000 in steps of 100 or 1000.
        batchSize.setValues(Math.max(0, row.batchSize()), 0, 100000, 0, 100, 1000);
        numbersEqually = check(rules, "Treat numbers of different types as equal (1, 1L, 1.0)", row.treatNumbersEqually());
        floatTolerance = new Button(rules, SWT.CHECK);
        floatTolerance.setText("Compare decimals with tolerance:");
        floatTolerance.setSelection(row.compareFloatsWithTolerance());
        toleranceText = new Text(rules, SWT.BORDER);
        // A NaN tolerance, meaning none is set, shows as an empty box.
        toleranceText.setText(Double.isNaN(row.floatTolerance()) ? "" : String.valueOf(row.floatTolerance()));
        toleranceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        nullAsMissing = check(rules, "Treat null the same as a missing field", row.treatNullAsMissing());

        Composite right = new Composite(area, SWT.NONE);
        right.setLayout(new GridLayout(1, false));
        right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        new Label(right, SWT.NONE).setText("Source fields (double-click to add):");
        fieldList = new org.eclipse.swt.widgets.List(right, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
        GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
        listData.widthHint = 200;
        listData.heightHint = 300;
        fieldList.setLayoutData(listData);
        // In an SWT List, DefaultSelection fires on a double-click or Enter.
        fieldList.addListener(SWT.DefaultSelection, e -> addPickedField());
        setDocument(pendingDocument);
        return area;
    }

    private void addPickedField() {
        int index = fieldList.getSelectionIndex();
        // Nothing is added until some field box has had focus.
        if (index < 0 || lastFieldText == null || lastFieldText.isDisposed()) {
            return;
        }
        String field = fieldList.getItem(index);
        String current = lastFieldText.getText().trim();
        // Appends with a comma: the text "a" plus the picked path "b.c" gives "a, b.c".
        lastFieldText.setText(current.isEmpty() ? field : current + ", " + field);
        // Picking into the match box switches the choice to "These fields", setting both radio
        // buttons explicitly.
        if (lastFieldText == matchFieldsText) {
            matchFields.setSelection(true);
            matchId.setSelection(false);
        }
    }

    private static String name(ConnectionConfig config) {
        return config == null ? "?" : config.getName();
    }

    private Text labelled(Composite parent, String label, String value) {
        Label l = new Label(parent, SWT.NONE);
        l.setText(label);
        l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        Text text = new Text(parent, SWT.BORDER);
        // SWT's Text rejects a null string, so the record's filter query must be non-null.
        text.setText(value);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return text;
    }

    private static Group group(Composite parent, String title) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return group;
    }

    private static Button radio(Composite parent, String text, boolean selected) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        button.setSelection(selected);
        return button;
    }

    private static Button check(Composite parent, String text, boolean selected) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        button.setSelection(selected);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return button;
    }

    private Text fieldText(Composite parent, FieldFilters filters) {
        Text text = new Text(parent, SWT.BORDER);
        List<String> names = new ArrayList<>();
        if (filters != null) {
            for (Object filter : filters) {
                names.add(((FieldFilter) filter).fieldName);
            }
        }
        text.setText(String.join(", ", names));
        text.setMessage("field, embedded.field");
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Focus tracking decides which box addPickedField writes into.
        text.addListener(SWT.FocusIn, e -> lastFieldText = text);
        return text;
    }

    @Override
    protected void okPressed() {
        // Empty queries are not checked; any other text must parse as a JSON document.
        for (Text query : new Text[] {sourceQuery, targetQuery}) {
            String json = query.getText().trim();
            if (!json.isEmpty()) {
                try {
                    Document.parse(json);
                } catch (RuntimeException e) {
                    MessageDialog.openError(getShell(), "Invalid query", "The query " + json + " is not valid JSON: " + e.getMessage());
                    return;
                }
            }
        }
        // NaN stands for no tolerance, and it stays NaN when the box is unchecked, so the stored
        // tolerance is cleared then. "0.001" gives 0.001, while "abc" shows an error.
        double tolerance = Double.NaN;
        if (floatTolerance.getSelection()) {
            try {
                tolerance = Double.parseDouble(toleranceText.getText().trim());
            } catch (NumberFormatException e) {
                MessageDialog.openError(getShell(), "Invalid tolerance", "Enter the tolerance as a number, e.g. 0.001.");
                return;
            }
        }
        // Match names are parsed even when _id is chosen, but they are required only when "These
        // fields" is selected.
        List<String> matchNames = names(matchFieldsText.getText());
        if (matchFields.getSelection() && matchNames.isEmpty()) {
            MessageDialog.openError(getShell(), "No match fields", "Enter the fields documents are matched on, or match them on _id.");
            return;
        }
        // Queries are stored trimmed, and each record keeps its current projection.
        row.getSourceRecord().setQuery(sourceQuery.getText().trim(), row.getSourceRecord().getProjection());
        row.getTargetRecord().setQuery(targetQuery.getText().trim(), row.getTargetRecord().getProjection());
        // Choosing _id clears the match list, while the ignored and specific lists keep their
        // names whatever mode is chosen.
        fill(row.matchFields(), matchFields.getSelection() ? matchNames : List.of());
        fill(row.ignoredFields(), names(ignoreText.getText()));
        fill(row.specificFields(), names(specificText.getText()));
        FieldMode mode = compareIgnore.getSelection() ? FieldMode.IGNORE_FIELDS
                : compareSpecific.getSelection() ? FieldMode.SPECIFIC_FIELDS : FieldMode.ALL_FIELDS;
        // matchAll is the opposite of the "These fields" choice.
        row.setOptions(!matchFields.getSelection(), mode, batchSize.getSelection(), numbersEqually.getSelection(),
                floatTolerance.getSelection(), tolerance, nullAsMissing.getSelection());
        super.okPressed();
    }

    /**
     * Splits on commas and drops blank parts: "a, ,b.c," gives ["a", "b.c"].
     */
    private static List<String> names(String text) {
        List<String> names = new ArrayList<>();
        for (String part : text.split(",")) {
            if (!part.isBlank()) {
                names.add(part.trim());
            }
        }
        return names;
    }

    private static void fill(FieldFilters filters, List<String> names) {
        // The row's own filter list is cleared and refilled in place, with every name matched as
        // an exact path.
        filters.clear();
        for (String name : names) {
            filters.add(new FieldFilter(name, MatchType.EXACT_PATH));
        }
    }
}

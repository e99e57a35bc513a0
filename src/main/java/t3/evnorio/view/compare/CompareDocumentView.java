/*
 * Shows a single-selection table of ConflictSet items and, for the selected item, two read-only
 * JSON panes. The source pane shows the row added with addSource for that _id, or else the item's
 * restored document. The live pane starts with each item's own live document; refresh replaces it
 * with what the filter finds in the database and collection named by the diff row's source record,
 * keyed by _id. Callers supply rows, diff row, filter and items through setters, and refresh does
 * nothing until both a connection and a diff row are set.
 */
package t3.evnorio.view.compare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.evnorio.DiffRowBase;
import app.utils.connman.Connection;
import app.utils.docsview.DocsViewMode;
import t3.history.ConflictSet;
import t3.history.conflicts.ConflictsSpec;
import t3.history.query.errors.QueryException;
import t3.utils.swt.tabs.ClosableTab;

/**
 * Compares documents pair by pair: a list of the documents on top, and below, for the one
 * selected, the version of the source (e.g. the collection history) beside the live document of
 * the collection. Refresh reads the live documents again.
 */
public class CompareDocumentView extends Composite {

    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().indent(true).build();

    protected final DocsViewMode mode;
    protected Connection connection;
    protected final ConflictsSpec params;
    /**
     * When true, setItems packs every column to its content, overriding the preset widths.
     */
    private final boolean columnUpdate;

    private final Label header;
    private final TableViewer items;
    private final Group sourceGroup;
    private final Text sourceText;
    private final Text liveText;

    /**
     * Source documents by _id, filled by addSource. The map is never cleared, so later calls add
     * to or replace earlier rows.
     */
    private final Map<Object, Document> sourceRows = new HashMap<>();
    /**
     * Live documents by _id, rebuilt by setItems from the items and again by refresh from the
     * database.
     */
    private final Map<Object, Document> liveRows = new HashMap<>();
    private DiffRowBase diffRow;
    /**
     * An empty filter matches every document in the collection.
     */
    private Document filter = new Document();
    private List<?> itemList = new ArrayList<>();

    public CompareDocumentView(Composite parent, DocsViewMode mode, Connection connection, boolean closable,
                               boolean columnUpdate, ConflictsSpec params) throws QueryException {
        super(parent, SWT.NONE);
        if (params == null) {
            throw new QueryException("Nothing to compare: no conflicts check was run");
        }
        this.mode = mode;
        this.connection = connection;
        this.params = params;
        this.columnUpdate = columnUpdate;
        // Two columns: the header label and the tool bar share the first row, and the sash below
        // spans both.
        setLayout(new GridLayout(2, false));

        header = new Label(this, SWT.WRAP);
        header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        ToolItem refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setText("Refresh");
        refreshItem.addListener(SWT.Selection, e -> refresh());
        if (closable) {
            ToolItem closeItem = new ToolItem(toolBar, SWT.PUSH);
            closeItem.setText("Close");
            // Disposes only this composite; attach links it to a tab the other way round.
            closeItem.addListener(SWT.Selection, e -> dispose());
        }

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        items = new TableViewer(sash, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        items.getTable().setHeaderVisible(true);
        column("_id", 250, item -> String.valueOf(item.id()));
        column("Conflict", 400, ConflictSet.Item::reason);
        items.setContentProvider(ArrayContentProvider.getInstance());
        // Every selection change refills both panes, including one made through setSelectedIndex.
        items.addSelectionChangedListener(e -> showSelected());

        SashForm panes = new SashForm(sash, SWT.HORIZONTAL);
        sourceGroup = new Group(panes, SWT.NONE);
        sourceGroup.setLayout(new GridLayout(1, false));
        sourceText = documentText(sourceGroup);
        Group liveGroup = new Group(panes, SWT.NONE);
        liveGroup.setText("Live data");
        liveGroup.setLayout(new GridLayout(1, false));
        liveText = documentText(liveGroup);
        // Weights of 35 to 65: the table gets the smaller upper part and the two document panes
        // get the rest.
        sash.setWeights(35, 65);
    }

    private void column(String title, int width, java.util.function.Function<ConflictSet.Item, String> text) {
        TableViewerColumn column = new TableViewerColumn(items, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Elements that are not items show their string form in every column.
                return element instanceof ConflictSet.Item item ? text.apply(item) : String.valueOf(element);
            }
        });
    }

    private static Text documentText(Composite parent) {
        Text text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return text;
    }

    /** Closes this view together with the tab it belongs to. */
    public void attach(ClosableTab tab) {
        if (tab != null && !tab.isDisposed()) {
            tab.addDisposeListener(e -> {
                // Guards against the case where this view was disposed first, e.g. by its Close
                // item.
                if (!isDisposed()) {
                    dispose();
                }
            });
        }
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setHeader(String text) {
        header.setText(text == null ? "" : text);
        // Lays the view out again because the wrapping label's height can change with the text.
        layout(true, true);
    }

    /** The documents of the compared side, matched to the items by _id, under the label. */
    public void addSource(String label, List<Document> rows) {
        sourceGroup.setText(label);
        for (Document row : rows) {
            // A row with an equal _id replaces the earlier one; rows without an _id all share the
            // null key.
            sourceRows.put(row.get("_id"), row);
        }
    }

    /** The pair compared: its source record names the collection the live documents come from. */
    public void setDiffRow(DiffRowBase diffRow) {
        this.diffRow = diffRow;
    }

    /** The query selecting the live documents compared. */
    public void setOptions(Document filter) {
        this.filter = filter == null ? new Document() : filter;
    }

    public void setItems(List<?> itemList) {
        // Only items that carry a live document enter liveRows; the others show the no-document
        // message until refresh finds them.
        this.itemList = itemList;
        liveRows.clear();
        for (Object element : itemList) {
            if (element instanceof ConflictSet.Item item && item.live() != null) {
                liveRows.put(item.id(), item.live());
            }
        }
        items.setInput(itemList);
        if (columnUpdate) {
            for (var column : items.getTable().getColumns()) {
                column.pack();
            }
        }
    }

    public void setSelectedIndex(int index) {
        if (index >= 0 && index < itemList.size()) {
            // True reveals the row; an out-of-range index leaves the selection unchanged.
            items.setSelection(new StructuredSelection(itemList.get(index)), true);
        }
    }

    private void showSelected() {
        Object first = ((IStructuredSelection) items.getSelection()).getFirstElement();
        if (!(first instanceof ConflictSet.Item item)) {
            sourceText.setText("");
            liveText.setText("");
            return;
        }
        // A source row with the item's _id wins. Otherwise the item's restored document is used,
        // and the pane stays empty when both are missing.
        Document source = sourceRows.getOrDefault(item.id(), item.restored());
        Document live = liveRows.get(item.id());
        sourceText.setText(source == null ? "" : source.toJson(JSON));
        liveText.setText(live == null ? "(no document with this _id)" : live.toJson(JSON));
    }

    /** Reads the live documents of the items again and shows them. */
    public void refresh() {
        if (connection == null || diffRow == null) {
            return;
        }
        try {
            // Cleared first so that documents the filter no longer finds disappear. If reading
            // fails midway, the map keeps what was read, the panes are not refreshed and the live
            // pane shows the error text.
            liveRows.clear();
            // The database and collection come from the diff row's source record; the filter set
            // through setOptions selects the documents.
            for (Document doc : connection.getDatabase(diffRow.getSourceRecord().getDatabase())
                    .getCollection(diffRow.getSourceRecord().getCollection()).find(filter)) {
                liveRows.put(doc.get("_id"), doc);
            }
            showSelected();
        } catch (RuntimeException e) {
            Logger.error(e, "Reading the live documents failed");
            liveText.setText("Reading the live documents failed: " + e.getMessage());
        }
    }
}

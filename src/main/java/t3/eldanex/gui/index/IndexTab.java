/*
 * Shows the indexes of one collection in a table and lets the user filter them by name and drop
 * them. create builds the widgets, applies the initial filter and starts refresh, which reads
 * listIndexes on a daemon thread and hands the documents to the table on the UI thread. The name
 * filter lives in Model.Query: the filter box writes it, and the table's ViewerFilter reads it on
 * each viewer refresh. Dropping also runs off the UI thread and ends with another refresh.
 */
package t3.eldanex.gui.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bson.Document;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.SwtUtils;

/**
 * Index Manager of a collection: its indexes with their keys and options, a name filter, refresh
 * and drop. The indexes are read from the server off the UI thread.
 */
public class IndexTab extends Composite {

    /** What the tab shows: the name filter and whether its bar is shown. */
    public static final class Model {
        /**
         * Other code reads the filter only through getters; the tab itself writes query.text.
         */
        private final Query query = new Query();

        public Query getQuery() {
            return query;
        }
    }

    /** The name filter of the tab. */
    public static final class Query {
        private String text = "";

        public String getText() {
            return text;
        }

        /** True while a filter is set, so the filter bar is shown. */
        public boolean isVisible() {
            // The text is always stored trimmed, so a filter of spaces counts as no filter.
            return !text.isEmpty();
        }
    }

    private final Connection connection;
    private final String database;
    private final String collection;
    private final Model model = new Model();

    private final Composite filterBar;
    private final Text filterText;
    private final TableViewer viewer;
    private final Label status;
    private final ToolItem dropItem;

    /**
     * Private so that tabs are built through create, which also sets the filter and starts the
     * first read.
     */
    private IndexTab(Composite parent, Connection connection, String database, String collection) {
        super(parent, SWT.NONE);
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        setLayout(new GridLayout(1, false));

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        ToolItem refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setText("Refresh");
        refreshItem.setImage(IconRegistry.get(IconKey.Refresh));
        refreshItem.addListener(SWT.Selection, e -> refresh());
        dropItem = new ToolItem(toolBar, SWT.PUSH);
        dropItem.setText("Drop Index");
        // Stays disabled until the selection listener sees at least one selected index.
        dropItem.setEnabled(false);
        dropItem.addListener(SWT.Selection, e -> dropSelected());

        filterBar = new Composite(this, SWT.NONE);
        filterBar.setLayout(new GridLayout(2, false));
        filterBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(filterBar, SWT.NONE).setText("Filter by name:");
        filterText = new Text(filterBar, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
        filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Fires on every change, including setText from setFilter after construction, when viewer
        // is already assigned; it keeps the query trimmed and re-runs the filter.
        filterText.addModifyListener(e -> {
            model.query.text = filterText.getText().trim();
            IndexTab.this.viewer.refresh();
        });

        viewer = new TableViewer(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        addColumn("Name", 200, index -> index.getString("name"));
        addColumn("Keys", 260, index -> json(index.get("key")));
        addColumn("Properties", 200, IndexTab::properties);
        addColumn("Options", 280, IndexTab::options);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // Matches case-insensitively on the index name; a missing name is compared as "null".
        viewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(org.eclipse.jface.viewers.Viewer v, Object parentElement, Object element) {
                String filter = model.query.text.toLowerCase(Locale.ROOT);
                return filter.isEmpty()
                        || String.valueOf(((Document) element).get("name")).toLowerCase(Locale.ROOT).contains(filter);
            }
        });
        viewer.addSelectionChangedListener(e -> dropItem.setEnabled(!selectedNames().isEmpty()));

        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /** Builds the tab in the folder and starts reading the indexes; a null filter shows all. */
    public static IndexTab create(Composite parent, Connection connection, String database, String collection,
            String filter) {
        // Order matters: setFilter needs the widgets, and refresh then fills a table whose filter
        // is already set.
        IndexTab tab = new IndexTab(parent, connection, database, collection);
        tab.setFilter(filter);
        tab.refresh();
        return tab;
    }

    public Model getModel() {
        return model;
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

    /** Shows only the indexes whose name contains the filter; null or blank shows all. */
    public void setFilter(String filter) {
        String value = filter == null ? "" : filter.trim();
        // setText fires the modify listener, which also refreshes the viewer, so it is skipped
        // when the box already shows the value. For example, " age " becomes "age" and shows the
        // bar, while null or blank hides it.
        if (!filterText.getText().equals(value)) {
            filterText.setText(value);
        }
        // Set here too, since no modify event fires when the text did not change.
        model.query.text = value;
        if (value.isEmpty()) {
            hide();
        } else {
            show();
        }
    }

    /** Shows the filter bar. */
    public void show() {
        setFilterBarVisible(true);
    }

    /** Hides the filter bar (the filter stays as it is). */
    public void hide() {
        setFilterBarVisible(false);
    }

    private void setFilterBarVisible(boolean visible) {
        // exclude takes the hidden bar out of the grid so it leaves no empty row, and layout(true,
        // true) redoes the layout of all descendants to apply it.
        filterBar.setVisible(visible);
        ((GridData) filterBar.getLayoutData()).exclude = !visible;
        layout(true, true);
    }

    public void focus() {
        if (filterBar.isVisible()) {
            filterText.setFocus();
        } else {
            viewer.getTable().setFocus();
        }
    }

    /** Reads the indexes again from the server. */
    public void refresh() {
        status.setText("Reading indexes of " + database + "." + collection + "...");
        // The query waits on the server, so it runs on its own daemon thread, which doesn't keep
        // the program alive on exit; widgets are only touched inside runOnUi.
        Thread worker = new Thread(() -> {
            try {
                List<Document> indexes = connection.getDatabase(database).getCollection(collection)
                        .listIndexes().into(new ArrayList<>());
                SwtUtils.runOnUi(this, () -> {
                    viewer.setInput(indexes);
                    status.setText(indexes.size() + " index(es) on " + database + "." + collection);
                });
            } catch (RuntimeException e) {
                Logger.warn(e, "Reading the indexes of {}.{} failed", database, collection);
                SwtUtils.runOnUi(this, () -> status.setText("Reading the indexes failed: " + e.getMessage()));
            }
        }, "Index Manager " + collection);
        worker.setDaemon(true);
        worker.start();
    }

    private void dropSelected() {
        List<String> names = selectedNames();
        // The default _id_ index is never dropped, so if it was the only selection nothing
        // happens. names is a fresh list, so this leaves the table selection alone. For example,
        // selecting _id_ and age_1 asks only about age_1.
        names.remove("_id_");
        if (names.isEmpty() || !MessageDialog.openConfirm(getShell(), "Drop Index",
                "Drop the index(es) " + String.join(", ", names) + " of " + database + "." + collection + "?")) {
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                var target = connection.getDatabase(database).getCollection(collection);
                // Drops one by one; the first failure stops the rest and is reported only in the
                // status line, while success leads to reading the list again.
                names.forEach(target::dropIndex);
            } catch (RuntimeException e) {
                Logger.warn(e, "Dropping indexes of {}.{} failed", database, collection);
                SwtUtils.runOnUi(this, () -> status.setText("Dropping failed: " + e.getMessage()));
                return;
            }
            SwtUtils.runOnUi(this, this::refresh);
        }, "Drop indexes " + collection);
        worker.setDaemon(true);
        worker.start();
    }

    private List<String> selectedNames() {
        List<String> names = new ArrayList<>();
        for (Object element : ((IStructuredSelection) viewer.getSelection()).toList()) {
            names.add(((Document) element).getString("name"));
        }
        return names;
    }

    /**
     * Each column turns the index document into text with the given function; a null result
     * becomes an empty cell.
     */
    private void addColumn(String title, int width, java.util.function.Function<Document, String> text) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                String value = text.apply((Document) element);
                return value == null ? "" : value;
            }
        });
    }

    /**
     * Sums up boolean and TTL options in one cell, e.g. {unique: true, expireAfterSeconds: 3600}
     * gives "unique, TTL 3600 s". Only a value of exactly Boolean.TRUE counts as set.
     */
    private static String properties(Document index) {
        List<String> flags = new ArrayList<>();
        if (Boolean.TRUE.equals(index.get("unique"))) {
            flags.add("unique");
        }
        if (Boolean.TRUE.equals(index.get("sparse"))) {
            flags.add("sparse");
        }
        if (Boolean.TRUE.equals(index.get("hidden"))) {
            flags.add("hidden");
        }
        if (index.get("expireAfterSeconds") != null) {
            flags.add("TTL " + index.get("expireAfterSeconds") + " s");
        }
        if (index.get("partialFilterExpression") != null) {
            flags.add("partial");
        }
        return String.join(", ", flags);
    }

    /**
     * Works on a copy, so the row's document keeps all its keys. partialFilterExpression is not
     * removed here, so it shows both in this JSON and as "partial" under Properties.
     */
    private static String options(Document index) {
        Document options = new Document(index);
        for (String key : List.of("v", "key", "name", "ns", "unique", "sparse", "hidden", "expireAfterSeconds")) {
            options.remove(key);
        }
        return options.isEmpty() ? "" : options.toJson();
    }

    /**
     * Key documents print as JSON; anything else, null included, goes through String.valueOf.
     */
    private static String json(Object value) {
        return value instanceof Document document ? document.toJson() : String.valueOf(value);
    }
}

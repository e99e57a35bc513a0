/*
 * Shows server statistics in a table with a Refresh button and a status line below it. refresh
 * captures the database and collection set on the tab and runs the StatsReader on a daemon thread.
 * It then passes the answers back through runAsync to show, which rebuilds the table's columns and
 * rows from scratch. A single answer is flattened into Field/Value rows with dotted paths. Several
 * answers become one row each, with a column for every top-level non-document key.
 */
package t3.eldanex.gui.stats;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.tabs.DocumentTab2;

/**
 * A tab of server statistics (collection, database or index statistics): it reads them with its
 * reader for the database and collection set on it and shows them in a table, one row per field
 * for a single answer and one row per answer (e.g. per collection) for several. Refresh reads them
 * again.
 */
public class StatsTab extends DocumentTab2 {

    /** Reads the statistics of a database (and collection, when set) off the UI thread. */
    @FunctionalInterface
    public interface StatsReader {
        /**
         * Runs on the worker thread, so it must not touch widgets; any exception it throws ends
         * the refresh with "Failed: " and the message in the status line.
         */
        List<Document> read(Connection connection, String database, String collection) throws Exception;
    }

    /**
     * Supplied by a factory or subclass; decides what a refresh reads and whether one or several
     * answers come back.
     */
    private final StatsReader reader;
    private final Table table;
    private final Label status;
    /**
     * Database and collection are plain fields set by the setters and read only when refresh
     * starts; a null collection is passed to the reader as is.
     */
    private String database;
    private String collection;

    public StatsTab(Composite parent, Connection connection, StatsReader reader) {
        super(parent, SWT.NONE, connection);
        this.reader = reader;
        setLayout(new GridLayout(1, false));

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        ToolItem refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setText("Refresh");
        refreshItem.setImage(IconRegistry.get(IconKey.Refresh));
        // The toolbar button is the only way this class itself triggers a read; the tab does not
        // read when it is built.
        refreshItem.addListener(SWT.Selection, e -> refresh());

        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    @Override
    public String getDatabaseName() {
        return database;
    }

    @Override
    public String getCollectionName() {
        return collection;
    }

    /** Reads the statistics again in the background and shows them. */
    public void refresh() {
        Connection connection = getConnection();
        // Without a connection, or once the tab is disposed, refresh does nothing and the status
        // stays as it was.
        if (connection == null || isDisposed()) {
            return;
        }
        status.setText("Reading statistics...");
        // Copies the names so setter calls made during the read do not change the namespace the
        // worker reads or logs.
        String db = database;
        String coll = collection;
        Thread worker = new Thread(() -> {
            List<Document> answers;
            try {
                answers = reader.read(connection, db, coll);
            } catch (Exception e) {
                Logger.warn(e, "Reading statistics of {}.{} failed", db, coll);
                // SWT widgets may only be touched on the UI thread, so the label update goes
                // through runAsync rather than being made on the worker.
                runAsync(() -> status.setText("Failed: " + e.getMessage()));
                return;
            }
            runAsync(() -> show(answers));
        }, "Statistics");
        // A daemon thread does not keep the JVM alive when the application closes during a slow
        // read.
        worker.setDaemon(true);
        worker.start();
    }

    private void show(List<Document> answers) {
        // The tab can be closed while the worker is still reading, so a late result is dropped.
        if (table.isDisposed()) {
            return;
        }
        // Redraw is off while all rows and columns are replaced, and the finally block turns it
        // back on even if building the rows throws.
        table.setRedraw(false);
        try {
            table.removeAll();
            // Old columns are disposed because the layout can switch between the two Field/Value
            // columns and one column per key.
            for (TableColumn column : table.getColumns()) {
                column.dispose();
            }
            // Exactly one answer gives field rows; an empty list goes to showRows, which makes no
            // columns and no rows, and the status reads "0 entries".
            if (answers.size() == 1) {
                showFields(answers.get(0));
            } else {
                showRows(answers);
            }
            for (TableColumn column : table.getColumns()) {
                column.pack();
            }
        } finally {
            table.setRedraw(true);
        }
        // A single answer clears the status; otherwise it shows the count, for example "12
        // entries" for twelve collections.
        status.setText(answers.size() == 1 ? "" : answers.size() + " entries");
    }

    private void showFields(Document answer) {
        new TableColumn(table, SWT.NONE).setText("Field");
        new TableColumn(table, SWT.NONE).setText("Value");
        List<String[]> rows = new ArrayList<>();
        // The nested answer becomes flat rows; for example {ok:1, wiredTiger:{cache:{size:5}}}
        // gives "ok"/"1" and "wiredTiger.cache.size"/"5".
        flatten("", answer, rows);
        for (String[] row : rows) {
            new TableItem(table, SWT.NONE).setText(row);
        }
    }

    private void showRows(List<Document> answers) {
        // The union of keys is built across all answers in first-seen order, so an answer that has
        // a key the first one lacks still gets its column.
        Set<String> keys = new LinkedHashSet<>();
        for (Document answer : answers) {
            for (Map.Entry<String, Object> entry : answer.entrySet()) {
                // Nested documents are left out of the columns, since a row has no place to expand
                // them.
                if (!(entry.getValue() instanceof Document)) {
                    keys.add(entry.getKey());
                }
            }
        }
        for (String key : keys) {
            new TableColumn(table, SWT.NONE).setText(key);
        }
        for (Document answer : answers) {
            TableItem item = new TableItem(table, SWT.NONE);
            int column = 0;
            for (String key : keys) {
                Object value = answer.get(key);
                // A key missing from this answer gets an empty cell, and the column index advances
                // anyway, so cells stay aligned with the headers.
                item.setText(column++, value == null ? "" : String.valueOf(value));
            }
        }
    }

    /**
     * Recurses only into Document values, joining keys with "."; lists and other values are shown
     * with String.valueOf, so a list prints as one cell.
     */
    private static void flatten(String prefix, Document document, List<String[]> rows) {
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            String name = prefix + entry.getKey();
            if (entry.getValue() instanceof Document nested) {
                flatten(name + ".", nested, rows);
            } else {
                rows.add(new String[] {name, String.valueOf(entry.getValue())});
            }
        }
    }
}

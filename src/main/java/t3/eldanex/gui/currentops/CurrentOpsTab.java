package t3.eldanex.gui.currentops;

import java.util.ArrayList;
import java.util.List;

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

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.SwtUtils;

/**
 * The operations running on a server (currentOp), limited to one database or collection when
 * given; a selected operation can be killed (killOp).
 */
public class CurrentOpsTab extends Composite {

    private static final String[] COLUMNS = {"Op id", "Type", "Namespace", "Running (s)", "Client", "Description", "Command"};

    private final Connection connection;
    private final String database;
    private final String collection;
    private final Table table;
    private final Label status;

    private CurrentOpsTab(Composite parent, Connection connection, String database, String collection) {
        super(parent, SWT.NONE);
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        setLayout(new GridLayout(1, false));

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        ToolItem refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setText("Refresh");
        refreshItem.addListener(SWT.Selection, e -> refresh());
        ToolItem killItem = new ToolItem(toolBar, SWT.PUSH);
        killItem.setText("Kill Operation");
        killItem.addListener(SWT.Selection, e -> killSelected());

        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (String title : COLUMNS) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(title);
            column.setWidth(title.equals("Command") ? 400 : 110);
        }
        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
    }

    /**
     * @param database null for the whole server
     * @param collection null for the whole database
     */
    public static CurrentOpsTab create(Composite parent, AppWindow appWindow, Connection connection, String database, String collection) {
        return new CurrentOpsTab(parent, connection, database, collection);
    }

    /** Reads the current operations off the UI thread and lists them. */
    public void refresh() {
        status.setText("Reading current operations...");
        Thread worker = new Thread(() -> {
            try {
                Document reply = connection.getDatabase("admin").runCommand(new Document("currentOp", 1));
                List<Document> operations = new ArrayList<>();
                Object inprog = reply.get("inprog");
                if (inprog instanceof List<?> list) {
                    for (Object entry : list) {
                        if (entry instanceof Document operation && matches(operation.getString("ns"))) {
                            operations.add(operation);
                        }
                    }
                }
                SwtUtils.runAsync(this, () -> show(operations));
            } catch (Exception e) {
                Logger.warn(e, "currentOp failed");
                SwtUtils.runAsync(this, () -> {
                    status.setText("Reading the current operations failed: " + e.getMessage());
                });
            }
        }, "currentOp");
        worker.setDaemon(true);
        worker.start();
    }

    private boolean matches(String namespace) {
        if (database == null || database.isEmpty()) {
            return true;
        }
        if (namespace == null) {
            return false;
        }
        if (collection == null || collection.isEmpty()) {
            return namespace.equals(database) || namespace.startsWith(database + ".");
        }
        return namespace.equals(database + "." + collection);
    }

    private void show(List<Document> operations) {
        table.removeAll();
        for (Document operation : operations) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(operation.get("opid"));
            Object command = operation.get("command");
            item.setText(new String[] {
                    String.valueOf(operation.get("opid")),
                    String.valueOf(operation.getOrDefault("op", "")),
                    String.valueOf(operation.getOrDefault("ns", "")),
                    String.valueOf(operation.getOrDefault("secs_running", "")),
                    String.valueOf(operation.getOrDefault("client", "")),
                    String.valueOf(operation.getOrDefault("desc", "")),
                    command instanceof Document doc ? doc.toJson() : ""});
        }
        String scope = database == null ? "the server" : collection == null ? database : database + "." + collection;
        status.setText(operations.size() + " operation(s) on " + scope);
    }

    private void killSelected() {
        TableItem[] selection = table.getSelection();
        if (selection.length == 0) {
            return;
        }
        if (!MessageDialogs.confirmWithPrompt(getShell(), "Kill Operation",
                "Kill the " + selection.length + " selected operation(s)?", "Kill")) {
            return;
        }
        for (TableItem item : selection) {
            try {
                connection.getDatabase("admin").runCommand(new Document("killOp", 1).append("op", item.getData()));
            } catch (Exception e) {
                MessageDialogs.showThrowableDialog(getShell(), "Kill Operation", e);
            }
        }
        refresh();
    }
}

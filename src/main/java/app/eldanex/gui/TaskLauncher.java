/*
 * Routes each source of a ContextNode by its runtime type: ExportAction and ExportFeatureGroup
 * items go through writeToFile, which writes them straight to a file the user picks. A single
 * collection, every collection of a database, or every collection of every database of a server
 * each open an ExportJob tab through openExportTab. The format falls back to JSON and is shared by
 * all sources of one launch. File writing reads and writes the documents on a NamedThread and
 * reports back through the display's asyncExec, while tabs open at once on the calling thread.
 */
package app.eldanex.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCursor;

import app.utils.NamedThread;
import app.utils.connman.Connection;
import t3.utils.export.core.ExportAction;
import t3.utils.export.core.ExportFeatureGroup;
import t3.utils.export.options.ExportFormat;
import t3.utils.export.source.DatabaseSource;
import t3.utils.export.source.ResultsPanel2;
import t3.utils.export.source.SourceItem;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.gui.dialogs.MessageDialogs;
import task.model.ExportJob;

/**
 * Launches an export configured in a wizard: collections (and the collections of databases and
 * servers) open in export tabs to be checked and run; documents that are already at hand (a
 * cursor, a selection) or a query are written at once to a file the user picks.
 */
public final class TaskLauncher {

    private TaskLauncher() {
    }

    public static void launch(ContextNode node) {
        Shell shell = AppWindow.getShell();
        // A node without a format exports as JSON, and that one format applies to every source in
        // the loop below.
        ExportFormat format = node.getFormat() == null ? ExportFormat.JSON : node.getFormat();
        Logger.info("Export of {} source(s) as {} from {}", node.getSources().size(), format, node.getOrigin());
        for (Object source : node.getSources()) {
            if (source instanceof ExportAction action) {
                // The method reference is not called here: writeToFile invokes it on its worker
                // thread, so the documents are read off the UI thread.
                writeToFile(shell, action.getLabel(), action.getCollection(), format, action::readDocuments);
            } else if (source instanceof ExportFeatureGroup group) {
                // The name "query" becomes the proposed file name, e.g. "query.json". The lambda
                // drains the whole cursor into memory, and try-with-resources closes the cursor
                // even when reading fails.
                writeToFile(shell, group.getLabel(), "query", format, () -> {
                    List<Document> documents = new ArrayList<>();
                    try (MongoCursor<Document> cursor = group.getQuery().openCursor()) {
                        cursor.forEachRemaining(documents::add);
                    }
                    return documents;
                });
            } else if (source instanceof TaskPanelBase collection) {
                openExportTab(collection.getConnectionId(), collection.getDatabase(), collection.getCollection(), format);
            } else if (source instanceof DatabaseSource database) {
                // When connect returns null, nothing is opened and no message is shown; otherwise
                // every listed collection gets its own tab.
                Connection connection = node.getWindow().getMongoApp().connect(database.getConnectionId(), false);
                if (connection != null) {
                    for (String name : connection.listCollections(database.getDatabase(), false)) {
                        openExportTab(database.getConnectionId(), database.getDatabase(), name, format);
                    }
                }
            } else if (source instanceof ResultsPanel2 server) {
                Connection connection = node.getWindow().getMongoApp().connect(server.getConnectionId(), false);
                if (connection != null) {
                    // One tab for every collection of every database, so a server with 3 databases
                    // of 4 collections each opens 12 tabs.
                    for (String database : connection.getDatabaseNames()) {
                        for (String name : connection.listCollections(database, false)) {
                            openExportTab(server.getConnectionId(), database, name, format);
                        }
                    }
                }
            } else {
                // String.valueOf keeps an unrecognised source, even null, from failing the
                // message; a SourceItem shows its label instead.
                MessageDialogs.showInfoMessage(shell, "Export", "Can't export "
                        + (source instanceof SourceItem item ? item.getLabel() : String.valueOf(source)) + ".");
            }
        }
    }

    /** An export tab for the collection, set to the format and the default file of the export settings. */
    private static void openExportTab(UUID connectionId, String database, String collection, ExportFormat format) {
        ExportJob job = new ExportJob("Export " + database + "." + collection);
        job.setConnectionId(connectionId);
        job.setDatabase(database);
        job.setCollection(collection);
        // The job stores the format by its enum constant name, e.g. "CSV", and its target database
        // starts as the source database.
        job.setFormat(format.name());
        job.setTargetDatabase(database);
        // COLLECTION gets no default file; MONGODUMP does, built with the empty extension that
        // extension() returns for it.
        if (format != ExportFormat.COLLECTION) {
            job.setFile(ExportJob.defaultFile(collection, extension(format)));
        }
        DataTabManager.getInstance().openExport(job);
    }

    /** The file extension of the format; none for the output folder of mongodump. */
    private static String extension(ExportFormat format) {
        return switch (format) {
            case CSV -> ".csv";
            case EXCEL -> ".xlsx";
            case SQL -> ".sql";
            case MONGODUMP, COLLECTION -> "";
            // JSON and every other constant not listed above fall through to ".json".
            default -> ".json";
        };
    }

    /** Asks for the file and writes the documents there in the background (JSON lines, CSV, Excel or SQL). */
    private static void writeToFile(Shell shell, String label, String name, ExportFormat format, Supplier<List<Document>> documents) {
        // These two formats are refused before any dialog opens, because they need a collection as
        // their source rather than a list of documents.
        if (format == ExportFormat.MONGODUMP || format == ExportFormat.COLLECTION) {
            MessageDialogs.showInfoMessage(shell, "Export", label + " can be exported to a JSON, CSV, Excel or SQL file only; "
                    + format.getDescriptionTitle() + " needs a collection as its source.");
            return;
        }
        String extension = extension(format);
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText("Export " + label);
        // For CSV and the name "orders", the dialog filters *.csv (or all files) and proposes
        // "orders.csv"; a null name gives "export.csv".
        dialog.setFilterExtensions(new String[] {"*" + extension, "*.*"});
        dialog.setFileName((name == null ? "export" : name) + extension);
        // With overwrite set, the SWT dialog asks before an existing file is replaced, so the
        // writer below needs no check of its own.
        dialog.setOverwrite(true);
        String path = dialog.open();
        // Null means the user cancelled, so the supplier is never called and nothing is written.
        if (path == null) {
            return;
        }
        // The supplier call and the file write both happen on this thread. Results and errors go
        // back through asyncExec because SWT widgets may only be touched on the UI thread.
        new NamedThread(() -> {
            try {
                long count = ExportJob.writeFile(format, t3.utils.export.ExportFormat.JSON_MONGOEXPORT, documents.get(),
                        name == null ? "export" : name, new File(path));
                shell.getDisplay().asyncExec(() -> MessageDialogs.showInfoMessage(shell, "Export",
                        count + " document(s) exported to " + path + "."));
            } catch (Exception e) {
                Logger.warn(e, "Export of {} failed", label);
                shell.getDisplay().asyncExec(() -> MessageDialogs.showErrorWithThrowable(shell, "Export Failed",
                        "Could not export " + label + " to " + path, e));
            }
        }, "Export " + label).start();
    }
}

package app.eldanex.gui;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCursor;

import app.utils.NamedThread;
import app.utils.connman.Connection;
import app.utils.docsview.ExportableResults;
import t3.compare.ui.export.ExportOptions;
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

    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private TaskLauncher() {
    }

    public static void launch(ContextNode node) {
        Shell shell = AppWindow.getShell();
        ExportFormat format = node.getFormat() == null ? ExportFormat.JSON : node.getFormat();
        Logger.info("Export of {} source(s) as {} from {}", node.getSources().size(), format, node.getOrigin());
        for (Object source : node.getSources()) {
            if (source instanceof ExportAction action) {
                writeToFile(shell, action.getLabel(), action.getCollection(), format, action::readDocuments);
            } else if (source instanceof ExportFeatureGroup group) {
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
                Connection connection = node.getWindow().getMongoApp().connect(database.getConnectionId(), false);
                if (connection != null) {
                    for (String name : connection.listCollections(database.getDatabase(), false)) {
                        openExportTab(database.getConnectionId(), database.getDatabase(), name, format);
                    }
                }
            } else if (source instanceof ResultsPanel2 server) {
                Connection connection = node.getWindow().getMongoApp().connect(server.getConnectionId(), false);
                if (connection != null) {
                    for (String database : connection.getDatabaseNames()) {
                        for (String name : connection.listCollections(database, false)) {
                            openExportTab(server.getConnectionId(), database, name, format);
                        }
                    }
                }
            } else {
                MessageDialogs.showInfoMessage(shell, "Export", "Can't export "
                        + (source instanceof SourceItem item ? item.getLabel() : String.valueOf(source)) + ".");
            }
        }
    }

    /** An export tab for the collection, set to the format and a file in the home folder. */
    private static void openExportTab(UUID connectionId, String database, String collection, ExportFormat format) {
        ExportJob job = new ExportJob("Export " + database + "." + collection);
        job.setConnectionId(connectionId);
        job.setDatabase(database);
        job.setCollection(collection);
        boolean csv = format == ExportFormat.CSV;
        job.setFormat(csv ? ExportJob.FORMAT_CSV : ExportJob.FORMAT_JSON);
        job.setFile(new File(System.getProperty("user.home"), collection + (csv ? ".csv" : ".json")).getPath());
        DataTabManager.getInstance().openExport(job);
    }

    /** Asks for the file and writes the documents there in the background (JSON lines or CSV). */
    private static void writeToFile(Shell shell, String label, String name, ExportFormat format, Supplier<List<Document>> documents) {
        if (format != ExportFormat.JSON && format != ExportFormat.CSV) {
            MessageDialogs.showInfoMessage(shell, "Export", label + " can be exported as JSON or CSV only; "
                    + format.getDescriptionTitle() + " needs a collection as its source.");
            return;
        }
        boolean csv = format == ExportFormat.CSV;
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText("Export " + label);
        dialog.setFilterExtensions(new String[] {csv ? "*.csv" : "*.json", "*.*"});
        dialog.setFileName((name == null ? "export" : name) + (csv ? ".csv" : ".json"));
        dialog.setOverwrite(true);
        String path = dialog.open();
        if (path == null) {
            return;
        }
        new NamedThread(() -> {
            try {
                List<Document> read = documents.get();
                if (csv) {
                    ExportOptions options = new ExportOptions();
                    options.fileName = path;
                    ExportableResults.writeCsv(read, options, shell.getDisplay());
                } else {
                    try (Writer writer = Files.newBufferedWriter(new File(path).toPath(), StandardCharsets.UTF_8)) {
                        for (Document document : read) {
                            writer.write(document.toJson(JSON));
                            writer.write('\n');
                        }
                    }
                }
                shell.getDisplay().asyncExec(() -> MessageDialogs.showInfoMessage(shell, "Export",
                        read.size() + " document(s) exported to " + path + "."));
            } catch (Exception e) {
                Logger.warn(e, "Export of {} failed", label);
                shell.getDisplay().asyncExec(() -> MessageDialogs.showErrorWithThrowable(shell, "Export Failed",
                        "Could not export " + label + " to " + path, e));
            }
        }, "Export " + label).start();
    }
}

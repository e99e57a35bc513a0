/*
 * Turns each kind of export request into an action. Several requests just hand over to the tree
 * panel's export or to a feature tab. The masking and document exports first build a
 * DataMaskingJob or an ExportJob from the request. The archive export writes straight from the
 * selected connection and reports problems by throwing. The document export follows configureMode:
 * it either opens the export tab, or starts the job and reveals the sidebar's operations view.
 */
package app.eldanex.gui;

import java.io.File;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.connselect.model.ScriptJob;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetSettings;
import t3.compare.ui.export.ExportOptions;
import t3.eldanex.gui.sidebar.SidebarComposite;
import t3.eldanex.mongodb.app.AppConnections;
import t3.task.feature.FeatureGate;
import t3.utils.archive.ArchiveFile;
import t3.utils.export.ExportDocument;
import t3.utils.export.target.ExportTarget;
import t3.utils.sqlexport.SqlExport;
import t3.utils.tree.CollectionTarget;
import task.model.DataMaskingJob;
import task.model.ExportJob;

/**
 * The window's export entry points: each kind of export request either opens the tab that
 * configures it (configure mode) or runs it at once as a background operation.
 */
final class ExportActions {

    private final AppConnections connections;
    /**
     * May be null; showOperations then does nothing.
     */
    private final SidebarComposite layout;

    ExportActions(AppConnections connections, SidebarComposite layout) {
        this.connections = connections;
        this.layout = layout;
    }

    /** Export of the tree selection (collections or documents): the export of the tree. */
    void export(ExportTarget target, boolean document) {
        AppWindow.getInstance().getTreePanel().export();
    }

    /** Masking export of the given collections to the target of the settings: a masking task tab. */
    void export(TargetSettings settings, List collections, boolean configureMode) {
        DataMaskingJob job = new DataMaskingJob("Data Masking");
        job.getSettings().setConnectionId(settings.getConnectionId());
        job.getSettings().setTargetConnectionId(settings.getTargetConnectionId());
        // Only the first collection becomes the source, and only when it is a CollectionTarget.
        // The target is the same database with "_masked" appended to the name, e.g. shop.orders is
        // masked into shop.orders_masked.
        if (collections != null && !collections.isEmpty() && collections.get(0) instanceof CollectionTarget source) {
            job.setSource(source.getDatabaseName(), source.getName());
            // A source with no connection leaves the source connection id null rather than
            // failing.
            job.setSourceConnectionId(source.getConnection() == null ? null : source.getConnection().getId());
            job.setTarget(source.getDatabaseName(), source.getName() + "_masked");
        }
        DataTabManager.getInstance().openDataMasking(null, job);
    }

    /** An export configured with export options: the export of the tree selection. */
    void export(ExportOptions options, boolean configureMode) {
        AppWindow.getInstance().getTreePanel().export();
    }

    /** The documents of one collection to a file: the export tab, or the export run at once. */
    void export(ExportDocument document, boolean configureMode) {
        // The job title joins database and collection, e.g. "Export shop.orders".
        ExportJob job = new ExportJob("Export " + document.getDatabase() + "." + document.getCollection());
        job.setConnectionId(document.getConnectionId());
        job.setDatabase(document.getDatabase());
        job.setCollection(document.getCollection());
        job.setFilter(document.getFilter());
        job.setFile(document.getFile());
        // A null format keeps the job's own default format.
        if (document.getFormat() != null) {
            job.setFormat(document.getFormat());
        }
        if (configureMode) {
            DataTabManager.getInstance().openExport(job);
        } else {
            // Starts the job at once, then brings the operations view forward so the run can be
            // followed.
            job.execute(false);
            showOperations();
        }
    }

    /** Export to a SQL database: the migration to SQL. */
    void export(SqlExport export, boolean configureMode) {
        AppWindow.getInstance().openInCurrentTab(FeatureGate.MIGRATION_TO_SQL);
    }

    /** A mongodump archive of the selected connection's database. */
    void export(ArchiveFile archive, boolean overwrite) throws Exception {
        File file = archive.getFile();
        // An existing file is replaced only when overwrite is set. Otherwise nothing is written
        // and the caller gets the exception.
        if (file.exists() && !overwrite) {
            throw new IllegalStateException("The file " + file + " already exists.");
        }
        app.utils.connman.Connection connection = connections.getSelectedConnection(false);
        if (connection == null) {
            throw new IllegalStateException("Select a connection to export from.");
        }
        // The returned document count is only logged.
        long count = archive.writeFrom(connection);
        Logger.info("Wrote {} documents of {} to {}", count, archive.getDatabase(), file);
    }

    /** An IntelliShell script task: the script task tab. */
    void export(ScriptJob script, boolean configureMode) {
        AppWindow.getInstance().openInCurrentTab(FeatureGate.INTELLISHELL_SCRIPT);
    }

    /**
     * Brings the sidebar's operations view forward when a sidebar was given.
     */
    private void showOperations() {
        if (layout != null) {
            layout.showOperations();
        }
    }
}

/*
 * Opens an import for a target chosen from a connection id and the tree selection. startFor works
 * out the connection, database and collection. start then runs the import wizard to pick a format,
 * checks any feature the format needs, and opens the matching tab. JSON, SQL and Collection
 * imports get their tab content from a factory through openTab. CSV and BSON imports instead get a
 * new job preset with the target, and the DataTabManager opens it.
 */
package t3.utils.export.importer;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import org.eclipse.jface.window.Window;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import app.eldanex.gui.TreePanel;
import app.utils.AppRuntime;
import app.utils.connman.Connection;
import t3.utils.export.sqlimport.SqlImportTab;
import t3.utils.gui.wizard.ThemedWizardDialog;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabManager;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;
import task.model.BsonArchiveImportJob;
import task.model.BsonFolderImportJob;
import task.model.CsvImportJob;

/**
 * Starts an import: the import wizard asks for the format, then the import tab of that format
 * opens with the given connection, database and collection as its target.
 */
public final class ImportStarter {

    private ImportStarter() {
    }

    /**
     * Imports into the connection with the id (the one open, or connected now); the database and
     * collection selected in the tree become the target when they belong to it.
     */
    public static void startFor(AppWindow window, UUID connectionId) {
        // With no id the search starts without a connection, so any selected collection or
        // database in the tree can supply one.
        Connection connection = connectionId == null ? null : window.getMongoApp().findConnection(connectionId, true);
        String database = null;
        String collection = null;
        TreePanel tree = window.getTreePanel();
        if (tree != null) {
            List<CollectionTarget> collections = tree.getSelectedCollections();
            ContainerNode selectedDatabase = tree.getSelectedDatabase();
            // A selected collection wins over a selected database, and either counts only on the
            // same connection, or when none was given. For example, with no id and collection
            // orders of database shop selected, the target becomes that connection, shop and
            // orders. With an id for another connection, the selection is ignored.
            if (!collections.isEmpty() && sameConnection(collections.get(0).getConnection(), connection)) {
                connection = collections.get(0).getConnection();
                database = collections.get(0).getDatabaseName();
                collection = collections.get(0).getName();
            } else if (selectedDatabase != null && sameConnection(selectedDatabase.getConnection(), connection)) {
                connection = selectedDatabase.getConnection();
                database = selectedDatabase.getName();
            }
            // Last fallback: a selected connection node, used only when nothing above produced a
            // connection.
            if (connection == null && tree.getSelectedConnection() != null) {
                connection = tree.getSelectedConnection();
            }
        }
        start(window, connection, database, collection);
    }

    private static boolean sameConnection(Connection node, Connection wanted) {
        // A node without a connection never matches; a null wanted connection matches any node.
        return node != null && (wanted == null || node.getId().equals(wanted.getId()));
    }

    /** Asks for the format and opens its import tab; nothing happens when the wizard is cancelled. */
    public static void start(AppWindow window, Connection connection, String database, String collection) {
        ImportWizard wizard = new ImportWizard();
        ThemedWizardDialog dialog = new ThemedWizardDialog(AppWindow.getShell(), wizard);
        // A wizard that closes with OK but without a chosen format also ends here.
        if (dialog.open() != Window.OK || wizard.getImportType() == null) {
            return;
        }
        ImportType type = wizard.getImportType();
        // A format tied to a feature opens only when the feature prompt returns true.
        if (type.getAppFeature() != null && !AppRuntime.promptForFeature(AppWindow.getShell(), type.getAppFeature())) {
            return;
        }
        // The job-based formats store only the id, so a null connection leaves their connection
        // unset.
        UUID connectionId = connection == null ? null : connection.getId();
        switch (type) {
            case JSON:
                openTab(window, "JSON Import",
                        (container, tab) -> JsonImportTab2.createWithTarget(container, tab, connection, database, collection));
                break;
            case SQL:
                openTab(window, "SQL Import",
                        (container, tab) -> SqlImportTab.createWithTarget(container, tab, connection, database, collection));
                break;
            case COLLECTION:
                openTab(window, "Collection Import", (container, tab) -> CollectionImportTab.createFromConnection(container,
                        tab, connection, database, collection));
                break;
            case CSV: {
                CsvImportJob job = new CsvImportJob("CSV Import");
                job.getImportOptions().setConnectionId(connectionId);
                job.getImportOptions().setDatabase(database);
                job.getImportOptions().setCollection(collection);
                DataTabManager.getInstance().openCsvImport(window.getTabFolder(), job);
                break;
            }
            case BSON_FOLDER: {
                // BSON jobs take only the target database; the collection from the selection is
                // not used for them.
                BsonFolderImportJob job = new BsonFolderImportJob("BSON Folder Import", null);
                job.getOptions().setConnectionId(connectionId);
                job.getOptions().setTargetDatabase(database);
                DataTabManager.getInstance().openBsonFolderImport(window.getTabFolder(), job);
                break;
            }
            case BSON_ARCHIVE: {
                BsonArchiveImportJob job = new BsonArchiveImportJob("BSON Archive Import", null);
                job.getOptions().setConnectionId(connectionId);
                job.getOptions().setTargetDatabase(database);
                DataTabManager.getInstance().openBsonArchiveImport(window.getTabFolder(), job);
                break;
            }
            default:
                break;
        }
    }

    /** Opens a new tab in the main window's tab folder with the content the factory builds. */
    private static void openTab(AppWindow window, String title, BiFunction<TabContainer, ClosableTab, DocumentTab> factory) {
        TabManager folder = window.getTabFolder();
        TabContainer container = folder.getTabContainer();
        // The tab is added and titled before the factory runs, because the factory receives it.
        // The content is set and the tab attached only after the content is built.
        ClosableTab tab = folder.addTab(container, -1, true);
        tab.setShowClose(true);
        tab.setText(title);
        DocumentTab content = factory.apply(container, tab);
        tab.setControl(content);
        folder.attachTab(tab);
    }
}

/*
 * Opens a StandInWindow in a temporary home, seeds shop.items with two documents, and drives the
 * export tab through its widgets as a user would. export launches a tab through TaskLauncher, and
 * run fills it in, presses Run and waits for the job this adds to the window's job runner. It
 * returns that job as an Operation whose status and message the tests check against the written
 * file, the restored dump or the target collection. The window, the collection and the preference
 * nodes are shared by every test. Tests that add documents, collections, settings or tabs
 * therefore undo them in finally blocks so later lookups and comparisons are not disturbed.
 */
package t3.utils.export.exporter.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ContextNode;
import app.eldanex.gui.StandInWindow;
import app.eldanex.gui.TaskLauncher;
import standin.tools.MongoRestore;
import t3.utils.export.JsonDocumentStream;
import t3.utils.export.options.ExportFormat;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.gui.auth.prefs.MongoDbToolsPage;
import t3.utils.jobs.JobStatus;
import t3.utils.operations.Operation;
import t3.utils.prefs.GlobalPreferences;
import t3.utils.prefs.PreferenceNode;
import t3.utils.prefs.PreferencesStore;
import t3.utils.settings.AppSettings;
import t3.utils.tools.ToolsOption;
import t3.utils.tools.ToolsSettings;

/**
 * Issue 13, jobs 1 and 4: Collection &gt; Export on a collection of the server tree opens the export
 * wizard, which opens the export tab in the chosen format; its Run writes the collection as JSON,
 * CSV, Excel, SQL or a mongodump folder, or copies it to another collection, or reports why it
 * can't. New exports take their file from the export settings' defaults.
 */
class ExportTabTest {

    /**
     * The seeded documents as read back from the server, so they include the generated _id values;
     * the CSV, Excel and SQL checks rely on this find order for their rows.
     */
    private static List<Document> documents;

    @TempDir
    Path folder;

    /**
     * Closed by JUnit after all tests, which also ends the server the window uses.
     */
    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void collection() throws Exception {
        w = StandInWindow.openInTempHome();
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            var items = client.getDatabase("shop").getCollection("items");
            // Dropped first so the collection holds exactly these two documents.
            items.drop();
            // The two documents share only name: price and tags appear only in the first, qty and
            // spec only in the second. The union in first-seen order, _id, name, price, tags, qty,
            // spec, is the column order the tabular exports are checked against.
            items.insertMany(List.of(new Document("name", "pen").append("price", 2.5).append("tags", List.of("a", "b")),
                    new Document("name", "ink").append("qty", 7).append("spec", new Document("ml", 30))));
            documents = items.find().into(new java.util.ArrayList<>());
        }
    }

    /**
     * Opens the export tab of shop.items in the format, as the export wizard's Configure does once
     * its format page let the format through, lets the test fill it in, runs it and waits for the end.
     */
    private static Operation export(ExportFormat format, Consumer<ExportTab> fill) {
        w.selectCollection("shop", "items");
        AppWindow window = w.window;
        TaskLauncher.launch(new ContextNode(window, List.of(new TaskPanelBase(w.connection.getId(), "shop", "items")),
                format, "test", null));
        // Lets the launch finish on the UI thread, so the new tab exists before lastTab looks for
        // it.
        w.pump();
        return run(window, lastTab(), fill);
    }

    private static ExportTab lastTab() {
        // Keeps the last visible ExportTab in widget order, which the tests take to be the one
        // just opened; orElseThrow fails the test if none is found.
        return StandInWindow.findAll(w.shell, ExportTab.class, x -> true).stream().filter(t -> t.isVisible())
                .reduce((first, second) -> second).orElseThrow();
    }

    private static Operation run(AppWindow window, ExportTab tab, Consumer<ExportTab> fill) {
        // The job count before Run marks the index the new job takes, so the wait ends only when
        // that job exists and has finished, up to 20 seconds.
        int before = window.getJobRunner().getJobs().size();
        try {
            assertEquals("items", StandInWindow.after(tab, "Collection", Text.class).getText());
            fill.accept(tab);
            StandInWindow.press(tab, "Run");
            assertTrue(w.waitFor(() -> window.getJobRunner().getJobs().size() > before
                    && window.getJobRunner().getJobs().get(before).isFinished(), 20000), "the export ends");
            return window.getJobRunner().getJobs().get(before);
        } finally {
            // Disposed even when an assertion fails, so later findAll and lastTab calls never see
            // a stale tab.
            tab.dispose();
        }
    }

    private static Consumer<ExportTab> file(Path file) {
        return tab -> StandInWindow.after(tab, "File", Text.class).setText(file.toString());
    }

    private static void select(Button radio) {
        // setSelection alone fires no event, so a Selection event is sent by hand for the wizard's
        // listeners to react to the chosen format.
        radio.setSelection(true);
        radio.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Collection &gt; Export opens the wizard with the selected collection checked; JSON chosen there, the
     * tab writes it in the mongo shell format, which the JSON import's reader reads back to the same documents.
     */
    @Test
    void treeExportWizardOpensTheTabWhoseJsonReimportsToTheSameDocuments() throws Exception {
        w.selectCollection("shop", "items");
        AppWindow window = w.window;
        List<String> checked = new ArrayList<>();
        // The first lambda opens the wizard; the second drives it through the tree, the format
        // page and Configure, recording which collections under shop start checked.
        w.withDialogs(() -> window.getTreePanel().export(), wizard -> {
            TreeItem shop = List.of(StandInWindow.find(wizard, org.eclipse.swt.widgets.Tree.class, x -> true).getItems()).stream()
                    .filter(i -> i.getText().equals("shop")).findFirst().orElseThrow();
            List.of(shop.getItems()).stream().filter(TreeItem::getChecked).forEach(i -> checked.add(i.getText()));
            StandInWindow.press(wizard, "Next >");
            // Excel is offered on the wizard's format page but disabled, and is also absent from
            // the tab's format list below; the Excel test further down opens the tab directly in
            // that format.
            assertFalse(StandInWindow.find(wizard, Button.class, b -> b.getText().equals("Excel")).getEnabled(), "Excel needs a licence with it");
            select(StandInWindow.find(wizard, Button.class, b -> b.getText().equals("JSON")));
            StandInWindow.press(wizard, "Next >");
            StandInWindow.press(wizard, "Configure");
        });
        assertEquals(List.of("items"), checked);
        Path file = folder.resolve("items.json");
        Operation operation = run(window, lastTab(), tab -> {
            assertEquals("JSON", StandInWindow.after(tab, "Format", Combo.class).getText());
            assertEquals(List.of("JSON", "CSV", "BSON - mongodump"), List.of(StandInWindow.after(tab, "Format", Combo.class).getItems()),
                    "the formats the licence allows");
            StandInWindow.after(tab, "JSON format", Combo.class).setText("mongo shell");
            file(file).accept(tab);
        });
        assertEquals(JobStatus.DONE, operation.getStatus(), operation.getMessage());
        // A mongo shell ObjectId(" constructor in the file shows the chosen JSON format was
        // applied.
        assertTrue(Files.readString(file).contains("ObjectId(\""), "mongo shell syntax");
        List<Document> read = new ArrayList<>();
        try (JsonDocumentStream stream = new JsonDocumentStream(new StringReader(Files.readString(file)), "items.json")) {
            // Reads until next returns null; the reader must restore ObjectId and the nested
            // document for the list to equal the seeded documents.
            for (Document document; (document = stream.next()) != null; ) {
                read.add(document);
            }
        }
        assertEquals(documents, read);
    }

    /** Database &gt; Export Collections: the selected database starts checked, and each of its collections opens in a tab. */
    @Test
    void databaseExportOpensATabForEachCollection() {
        w.selectCollection("shop", "items");
        AppWindow window = w.window;
        // Selecting the database node makes exportCollections start from the whole database rather
        // than the single collection.
        window.getTreePanel().select(window.getTreePanel().getSelectedDatabase());
        // Only tabs opened after this count belong to this test, which subList relies on below.
        int before = StandInWindow.findAll(w.shell, ExportTab.class, x -> true).size();
        w.withDialogs(() -> window.getTreePanel().exportCollections(), wizard -> StandInWindow.press(wizard, "Configure"));
        w.pump();
        List<ExportTab> tabs = StandInWindow.findAll(w.shell, ExportTab.class, x -> true);
        // Sorted because the order in which the tabs open need not match the server's listing.
        List<String> opened = tabs.subList(before, tabs.size()).stream()
                .map(tab -> StandInWindow.after(tab, "Collection", Text.class).getText()).sorted().toList();
        // Disposes every export tab, including any left from earlier tests.
        tabs.forEach(ExportTab::dispose);
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            // Compared with the live listing, so any collection another test has left in shop is
            // expected to get a tab too.
            assertEquals(client.getDatabase("shop").listCollectionNames().into(new ArrayList<>()).stream().sorted().toList(), opened);
        }
    }

    /** Issue 62: a collection unchecked under the checked database is left out of the database's export. */
    @Test
    void collectionUncheckedUnderACheckedDatabaseIsNotExported() {
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            // A second collection in shop, to be unchecked in the wizard.
            client.getDatabase("shop").getCollection("skipped").insertOne(new Document("x", 1));
        }
        w.selectCollection("shop", "items");
        AppWindow window = w.window;
        window.getTreePanel().select(window.getTreePanel().getSelectedDatabase());
        int before = StandInWindow.findAll(w.shell, ExportTab.class, x -> true).size();
        w.withDialogs(() -> window.getTreePanel().exportCollections(), wizard -> {
            org.eclipse.swt.widgets.Tree tree = StandInWindow.find(wizard, org.eclipse.swt.widgets.Tree.class, x -> true);
            TreeItem shop = List.of(tree.getItems()).stream().filter(i -> i.getText().equals("shop")).findFirst().orElseThrow();
            assertTrue(shop.getChecked(), "the selected database starts checked");
            TreeItem skipped = List.of(shop.getItems()).stream().filter(i -> i.getText().equals("skipped")).findFirst().orElseThrow();
            // setChecked fires nothing, so a Selection event with detail CHECK and the item is
            // sent to the tree, as a real click on the box would send it.
            skipped.setChecked(false);
            Event uncheck = new Event();
            uncheck.detail = SWT.CHECK;
            uncheck.item = skipped;
            tree.notifyListeners(SWT.Selection, uncheck);
            StandInWindow.press(wizard, "Configure");
        });
        w.pump();
        List<ExportTab> tabs = StandInWindow.findAll(w.shell, ExportTab.class, x -> true);
        List<String> opened = tabs.subList(before, tabs.size()).stream()
                .map(tab -> StandInWindow.after(tab, "Collection", Text.class).getText()).toList();
        tabs.forEach(ExportTab::dispose);
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            // Dropped before the assertions so a failure does not leave the extra collection for
            // other tests.
            client.getDatabase("shop").getCollection("skipped").drop();
        }
        assertTrue(opened.contains("items"), String.valueOf(opened));
        assertFalse(opened.contains("skipped"), String.valueOf(opened));
    }

    @Test
    void csvExportHasTheFieldsAsColumns() throws Exception {
        Path file = folder.resolve("items.csv");
        assertEquals(JobStatus.DONE, export(ExportFormat.CSV, file(file)).getStatus());
        // setHeader with no names takes the first record as the header.
        try (CSVParser parser = CSVParser.parse(file, StandardCharsets.UTF_8, CSVFormat.DEFAULT.builder().setHeader().build())) {
            assertEquals(List.of("_id", "name", "price", "tags", "qty", "spec"), parser.getHeaderNames());
            List<CSVRecord> rows = parser.getRecords();
            assertEquals(2, rows.size());
            assertEquals(documents.get(0).getObjectId("_id").toHexString(), rows.get(0).get("_id"));
            assertEquals("2.5", rows.get(0).get("price"));
            // The array is written as JSON text, and a field the document lacks gives an empty
            // cell, as price does for the second row.
            assertEquals("[\"a\", \"b\"]", rows.get(0).get("tags"));
            assertEquals("", rows.get(1).get("price"));
            // The subdocument cell is JSON text that parses back to {ml: 30}.
            assertEquals(30, Document.parse(rows.get(1).get("spec")).getInteger("ml"));
        }
    }

    /** CSV cells of dates in the text form of values (UTC, as the compare CSV export writes them), not Date.toString(). */
    @Test
    void csvExportWritesDatesAsText() throws Exception {
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            var items = client.getDatabase("shop").getCollection("items");
            // A string _id lets the finally block delete exactly this document. It is inserted
            // last, so it is the third data row, index 2.
            items.insertOne(new Document("_id", "dated").append("added", new Date(1700000000000L)));
            try {
                Path file = folder.resolve("dated.csv");
                assertEquals(JobStatus.DONE, export(ExportFormat.CSV, file(file)).getStatus());
                try (CSVParser parser = CSVParser.parse(file, StandardCharsets.UTF_8, CSVFormat.DEFAULT.builder().setHeader().build())) {
                    // The cell must be ISO-8601 text in UTC with milliseconds and a Z suffix.
                    assertEquals("2023-11-14T22:13:20.000Z", parser.getRecords().get(2).get("added"));
                }
            } finally {
                items.deleteOne(new Document("_id", "dated"));
            }
        }
    }

    /** Job 2: the collection tab's Export button hands its current query to the export tab; only matches are written. */
    @Test
    void collectionTabExportsItsCurrentQuery() throws Exception {
        w.selectCollection("shop", "items");
        AppWindow window = w.window;
        // The Export button sits on the format toolbar, which a tab opened in table view has.
        t3.utils.settings.AppSettings.getInstance().setViewMode(t3.utils.settings.view.DocumentViewMode.TABLE_VIEW);
        window.openTab(new t3.utils.nodes.DocumentLocation(window.getTreePanel().getSelectedConnection(), "shop", "items", null), "test");
        w.pump();
        // The tab is found by collection name, since other collection tabs may already be open.
        utils.collectionview.CollectionViewTab collectionTab = StandInWindow.findAll(w.shell,
                utils.collectionview.CollectionViewTab.class, x -> true).stream().filter(t -> "items".equals(t.getCollectionName()))
                .findFirst().orElseThrow();
        ExportTab tab = null;
        try {
            // Only the second document has qty, with 7 > 5, so exactly one document matches.
            collectionTab.setQueryText("{\"qty\": {\"$gt\": 5}}");
            StandInWindow.click(StandInWindow.toolItem(collectionTab, "Export"));
            w.pump();
            tab = StandInWindow.findAll(w.shell, ExportTab.class, x -> true).stream().reduce((a, b) -> b).orElseThrow();
            // Both sides are parsed, so only the query's content is compared, not its spacing.
            assertEquals(Document.parse("{\"qty\": {\"$gt\": 5}}"), Document.parse(StandInWindow.after(tab, "Query", Text.class).getText()));
            Path file = folder.resolve("query.json");
            StandInWindow.after(tab, "File", Text.class).setText(file.toString());
            int before = window.getJobRunner().getJobs().size();
            StandInWindow.press(tab, "Run");
            assertTrue(w.waitFor(() -> window.getJobRunner().getJobs().size() > before
                    && window.getJobRunner().getJobs().get(before).isFinished(), 10000));
            // The JSON export writes one document per line, and the only line must be the matching
            // second document.
            assertEquals(List.of(documents.get(1)), Files.readAllLines(file).stream().map(Document::parse).toList());
        } finally {
            if (tab != null) {
                tab.dispose();
            }
            collectionTab.dispose();
            // The view mode is a shared setting and is put back to tree view for the other tests.
            t3.utils.settings.AppSettings.getInstance().setViewMode(t3.utils.settings.view.DocumentViewMode.TREE_VIEW);
        }
    }

    @Test
    void exportIntoAFolderThatCannotBeWrittenFailsWithTheReason() throws Exception {
        // A plain file stands where a folder is needed, so creating items.json under it fails, and
        // the job message must name the blocking path.
        Path notAFolder = Files.writeString(folder.resolve("plain-file"), "x");
        Operation operation = export(ExportFormat.JSON, file(notAFolder.resolve("items.json")));
        assertEquals(JobStatus.FAILED, operation.getStatus());
        assertNotNull(operation.getMessage());
        assertTrue(operation.getMessage().contains("plain-file"), operation.getMessage());
    }

    @Test
    void excelExportHasTheFieldsInTheFirstRowAndTheValuesInCells() throws Exception {
        Path file = folder.resolve("items.xlsx");
        assertEquals(JobStatus.DONE, export(ExportFormat.EXCEL, file(file)).getStatus());
        try (XSSFWorkbook workbook = new XSSFWorkbook(file.toFile())) {
            Sheet sheet = workbook.getSheet("items");
            // Row 0 holds the field names, so price at column 2 is the third field; data rows
            // start at row 1 in find order.
            assertEquals("price", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals(documents.get(0).getObjectId("_id").toHexString(), sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(2.5, sheet.getRow(1).getCell(2).getNumericCellValue());
            assertEquals(7, sheet.getRow(2).getCell(4).getNumericCellValue());
            // The subdocument is stored as a JSON string cell; the numbers stay numeric cells.
            assertEquals(30, Document.parse(sheet.getRow(2).getCell(5).getStringCellValue()).getInteger("ml"));
            // lastRowNum is zero-based: a header plus two data rows gives 2.
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    @Test
    void sqlExportInsertsEachDocumentIntoATableNamedAfterTheCollection() throws Exception {
        Path file = folder.resolve("items.sql");
        assertEquals(JobStatus.DONE, export(ExportFormat.SQL, file(file)).getStatus());
        // Statements split on a semicolon followed by a line break: one CREATE TABLE and one
        // INSERT per document, three in all.
        List<String> statements = List.of(Files.readString(file).split(";\\R"));
        assertTrue(statements.get(0).startsWith("CREATE TABLE `items` ("), statements.get(0));
        assertTrue(statements.get(0).contains("`price` DOUBLE") && statements.get(0).contains("PRIMARY KEY (`_id`)"), statements.get(0));
        assertEquals("INSERT INTO `items` (`_id`, `name`, `price`, `tags`, `qty`, `spec`) VALUES ('"
                + documents.get(0).getObjectId("_id").toHexString() + "', 'pen', 2.5, '[\"a\", \"b\"]', NULL, NULL)", statements.get(1));
        assertTrue(statements.get(2).endsWith("'ink', NULL, NULL, 7, '{\"ml\": 30}')"), statements.get(2));
        assertEquals(3, statements.size());
    }

    /** mongodump, as the MongoDB Tools settings name it, writes a dump folder that mongorestore restores. */
    @Test
    void bsonDumpByMongodumpRestoresToTheSameDocuments() throws Exception {
        // Both paths are relative to the working directory; the tool scripts read the class path
        // from that file, which is written here when absent.
        Path tools = Path.of("stubs/standin/tools").toAbsolutePath();
        Path classpath = Path.of("target/classpath.txt");
        if (!Files.exists(classpath)) {
            // what `mvn dependency:build-classpath` writes for the stand-in scripts (README)
            Files.writeString(classpath, System.getProperty("java.class.path"));
        }
        // Points the MongoDB Tools settings at the mongodump script under tools and selects the
        // custom dump option, so the export runs that script.
        GlobalPreferences.getInstance().setToolsSettings(new ToolsSettings(tools.resolve("mongodump").toString(), ""));
        AppSettings.getInstance().getPreferences().put(MongoDbToolsPage.DUMP_OPTION, ToolsOption.CUSTOM.name());
        Path dump = folder.resolve("dump");
        Operation operation = export(ExportFormat.MONGODUMP, file(dump));
        assertEquals(JobStatus.DONE, operation.getStatus(), operation.getMessage());
        assertTrue(Files.exists(dump.resolve("shop/items.bson")));
        // Renaming the dumped database folder makes mongorestore load into a database named
        // restored, leaving shop untouched.
        Files.move(dump.resolve("shop"), dump.resolve("restored"));
        MongoRestore.main(new String[] {"--uri=" + w.server.getUri(), "--drop", dump.toString()});
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            assertEquals(documents, client.getDatabase("restored").getCollection("items").find().into(new ArrayList<>()));
        }
    }

    @Test
    void exportToAnotherCollectionCopiesTheDocuments() {
        Operation operation = export(ExportFormat.COLLECTION, tab -> {
            // The target database starts as the source's database.
            assertEquals("shop", StandInWindow.after(tab, "Target database", Text.class).getText());
            StandInWindow.after(tab, "Target collection", Text.class).setText("items_copy");
        });
        assertEquals(JobStatus.DONE, operation.getStatus(), operation.getMessage());
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            assertEquals(documents, client.getDatabase("shop").getCollection("items_copy").find().into(new ArrayList<>()));
        }
    }

    /** Job 4: the folder and file name saved as defaults in the export settings name the file; placeholders are filled in at the run. */
    @Test
    void newExportsWriteToTheDefaultFolderAndFileName() throws Exception {
        PreferenceNode defaults = PreferencesStore.getInstance().getNode("ExportTab");
        defaults.putString("defaultPath", folder.toString());
        // The File field shows the placeholders unfilled; they are replaced only at Run, so
        // ${source} becomes items and ${date} the run day in yyyy-MM-dd.
        defaults.putString("defaultFilePlaceholder", "${source}-${date}");
        try {
            Operation operation = export(ExportFormat.JSON, tab ->
                    assertEquals(folder.resolve("${source}-${date}.json").toString(), StandInWindow.after(tab, "File", Text.class).getText()));
            assertEquals(JobStatus.DONE, operation.getStatus(), operation.getMessage());
            assertTrue(Files.exists(folder.resolve("items-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".json")));
        } finally {
            // Cleared so later tests' new tabs fall back to no default.
            defaults.putString("defaultPath", null);
            defaults.putString("defaultFilePlaceholder", null);
        }
    }
    /** Job 4: the tab's "Export settings..." opens the export defaults as stored; "Set as default" stores the edit. */
    @Test
    void exportSettingsOpenFromTheTabWithTheStoredDefaults() {
        PreferenceNode defaults = PreferencesStore.getInstance().getNode("ExportTab");
        // The dialog's Text showing this stored value is how the test finds the file-name field.
        defaults.putString("defaultFilePlaceholder", "nightly");
        w.selectCollection("shop", "items");
        TaskLauncher.launch(new ContextNode(w.window, List.of(new TaskPanelBase(w.connection.getId(), "shop", "items")),
                ExportFormat.JSON, "test", null));
        w.pump();
        ExportTab tab = lastTab();
        List<String> shown = new ArrayList<>();
        try {
            w.withDialogs(() -> StandInWindow.press(tab, "Export settings..."), dialog -> {
                Text name = StandInWindow.findAll(dialog, Text.class, x -> true).stream().filter(t -> "nightly".equals(t.getText())).findFirst().orElseThrow();
                shown.add(dialog.getText());
                name.setText("weekly");
                StandInWindow.press(dialog, "Set as default");
                dialog.close();
            });
            assertEquals(List.of("Export settings"), shown);
            // Set as default wrote the edit back to the same preference node the test seeded.
            assertEquals("weekly", defaults.getProperty("defaultFilePlaceholder", null));
        } finally {
            defaults.putString("defaultFilePlaceholder", null);
            tab.dispose();
        }
    }
}

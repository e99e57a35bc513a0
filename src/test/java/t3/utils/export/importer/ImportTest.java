/*
 * Drives each import path end to end against the server that StandInWindow starts. Each test
 * builds a source (a CSV or JSON file, a BSON dump folder, an archive or a collection), opens or
 * creates the matching tab, presses Run, and then reads the target collection back with its own
 * MongoClient. All tests share the one static window and the connection that window() selects, so
 * that setup must run first. awaitDocuments pumps the window's events and also waits for the job
 * runner to go idle, so a job from one test does not spill into the next. The last test skips the
 * GUI and runs an ImportJob directly, once per InsertionMode, against an existing _id 1.
 */
package t3.utils.export.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bson.BsonBinaryWriter;
import org.bson.Document;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.bson.types.ObjectId;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import app.eldanex.gui.StandInWindow;
import app.utils.connman.Connection;
import t3.utils.archive.ArchiveFile;
import t3.utils.gui.auth.prefs.MongoDbToolsPage;
import t3.utils.prefs.GlobalPreferences;
import t3.utils.settings.AppSettings;
import t3.utils.tools.ToolsOption;
import t3.utils.tools.ToolsSettings;
import t3.utils.export.FileSource;
import t3.utils.export.ImportJob;
import t3.utils.export.InsertionMode;
import t3.utils.export.model.ImportPair;
import t3.utils.export.model.ImportSourceSpec;
import t3.utils.export.model.ImportTargetSpec;
import t3.utils.export.operations.ImportConfig;
import t3.utils.export.operations.JsonImportOperation;
import task.model.BsonArchiveImportJob;
import task.model.BsonFolderImportJob;
import task.model.CollectionImportJob;
import task.model.JsonImportJob;

/**
 * Issue 14: the import wizard and the import tabs of each format, run into the MongoDB stand-in.
 */
class ImportTest {

    /**
     * JUnit gives each test a fresh directory for its input files, so file names can repeat across
     * tests.
     */
    @TempDir
    Path folder;

    /**
     * The tree's selected connection after the seed collection is chosen. It is set once in
     * window() and used by the wizard test and by ArchiveFile.writeFrom.
     */
    private static Connection connection;

    /**
     * Static because the BeforeAll method that opens it is static; JUnit closes it once after all
     * tests of the class.
     */
    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void window() throws Exception {
        // Order matters here. The window opens first so its server URI exists. The restore tool
        // settings are written before any BSON test runs. The seed collection is selected last, so
        // the tree has a connection to return.
        w = StandInWindow.openInTempHome();
        // the BSON imports run mongorestore as the MongoDB Tools settings name it: here the stand-in script
        if (!Files.exists(Path.of("target/classpath.txt"))) {
            // what `mvn dependency:build-classpath` writes for the stand-in scripts (README)
            Files.writeString(Path.of("target/classpath.txt"), System.getProperty("java.class.path"));
        }
        // The mongorestore script goes in the second slot, after an empty first path. It is
        // resolved against the test's working directory and made absolute so it no longer depends
        // on where it is run from.
        GlobalPreferences.getInstance().setToolsSettings(new ToolsSettings("",
                Path.of("stubs/standin/tools/mongorestore").toAbsolutePath().toString()));
        // Sets the restore option to CUSTOM so that the path set just above is the one used.
        AppSettings.getInstance().getPreferences().put(MongoDbToolsPage.RESTORE_OPTION, ToolsOption.CUSTOM.name());
        // Inserting one document creates the shop database and the seed collection, which gives
        // the tree something to select.
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            collection(client, "shop", "seed").insertOne(new Document("seed", true));
        }
        w.selectCollection("shop", "seed");
        connection = w.window.getTreePanel().getSelectedConnection();
    }

    private static MongoCollection<Document> collection(MongoClient client, String database, String name) {
        return client.getDatabase(database).getCollection(name);
    }

    /** Runs the window's events until the import wrote the documents (or the time is up). */
    private static List<Document> awaitDocuments(String database, String name, int count) {
        // Opens a fresh client per call and closes it on return. The poll uses >= so that extra
        // documents also end the wait; checking the exact count is left to the caller.
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            BooleanSupplier done = () -> collection(client, database, name).countDocuments() >= count;
            // The result of waitFor is ignored. If the 10 seconds run out, the method still
            // returns whatever is there, and a slow import shows up as a wrong count in the
            // caller's assertion.
            w.waitFor(done, 10000);
            // Documents can appear before the job has finished its bookkeeping. Waiting up to 5
            // seconds for every job to finish keeps a later check of the last job's message, or
            // the next test, from seeing a job that is still running.
            w.waitFor(() -> w.window.getJobRunner().getJobs().stream().allMatch(j -> j.isFinished()), 5000);
            // Sorted by _id so callers can compare against a list in insertion order, such as the
            // ascending ObjectIds of the BSON folder test.
            return collection(client, database, name).find().sort(new Document("_id", 1)).into(new ArrayList<>());
        }
    }

    /**
     * Finds every control of the type under the shell and keeps the last one. This relies on the
     * tab just opened coming last in findAll's order. If none is found it throws AssertionError,
     * so the miss reads as a test failure.
     */
    private static <T extends Control> T lastTab(Class<T> type) {
        return StandInWindow.findAll(w.shell, type, x -> true).stream().reduce((a, b) -> b)
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName()));
    }

    /** Job 1: the import wizard asks for the format; Configure opens that format's tab on the target. */
    @Test
    void wizardOpensTheTabOfTheChosenFormat() {
        // The first lambda opens the wizard and the second handles the dialog it shows. It picks
        // CSV, then clicks whichever of Configure or Finish exists; the optional & allows for a
        // mnemonic in the label.
        w.withDialogs(() -> ImportStarter.start(w.window, connection, "shop", "fromcsv"), shell -> {
            StandInWindow.press(shell, "CSV");
            StandInWindow.click(StandInWindow.findAll(shell, Button.class, x -> true).stream()
                    .filter(b -> b.getText().matches("&?(Configure|Finish)")).findFirst().orElseThrow());
        });
        // Lets the tab the wizard opened be created before lastTab looks for it.
        w.pump();
        CsvImportTab tab = lastTab(CsvImportTab.class);
        try {
            assertEquals("shop", StandInWindow.after(tab, "Database", Text.class).getText());
            assertEquals("fromcsv", StandInWindow.after(tab, "Collection", Text.class).getText());
            assertEquals(w.connection.getDisplayName(), StandInWindow.after(tab, "Connection", Combo.class).getText());
        } finally {
            // Disposed even when an assertion fails, so a later lastTab call cannot pick up this
            // tab.
            tab.dispose();
        }
    }

    /** Job 3: a CSV file becomes documents: numbers and booleans typed, dotted names nested, empty cells left out. */
    @Test
    void csvImportTypesValuesAndNestsDottedNames() throws Exception {
        // Bob's row leaves age and address.city empty, and the test expects both keys to be absent
        // rather than stored as empty strings. 36 should become an int, 9.5 a double and true a
        // Boolean.
        Path csv = Files.writeString(folder.resolve("people.csv"),
                "name,age,score,member,address.city\nAda,36,9.5,true,London\nBob,,7,false,\n");
        // Created straight in the tab container, without going through the wizard.
        CsvImportTab tab = CsvImportTab.create(w.window.getTabFolder().getTabContainer(), null,
                new task.model.CsvImportJob("CSV Import"), w.connection.getId());
        try {
            StandInWindow.after(tab, "CSV file", Text.class).setText(csv.toString());
            StandInWindow.after(tab, "Database", Text.class).setText("shop");
            StandInWindow.after(tab, "Collection", Text.class).setText("people");
            StandInWindow.press(tab, "Run");
            List<Document> people = awaitDocuments("shop", "people", 2);
            assertEquals(2, people.size());
            Document ada = people.stream().filter(d -> "Ada".equals(d.get("name"))).findFirst().orElseThrow();
            // Compares with a boxed Integer 36, so this fails if the value was stored as a long or
            // as a string.
            assertEquals(36, ada.get("age"));
            assertEquals(9.5, ada.get("score"));
            assertEquals(Boolean.TRUE, ada.get("member"));
            assertEquals(new Document("city", "London"), ada.get("address"));
            Document bob = people.stream().filter(d -> "Bob".equals(d.get("name"))).findFirst().orElseThrow();
            assertTrue(!bob.containsKey("age") && !bob.containsKey("address"), bob.toJson());
        } finally {
            tab.dispose();
        }
    }

    /** Opens a saved JSON import task of one file in its tab (as loading the task does) and presses Run. */
    private JsonImportTab2 openJsonImport(Path file, String collection, boolean validate) {
        // One operation that writes the file into shop.<collection>, overwriting any document with
        // the same _id.
        ImportJob importJob = new ImportJob(List.of(new JsonImportOperation(false,
                new ImportConfig(w.connection.getId(), "shop", collection, InsertionMode.OVERWRITE_EXISTING),
                FileSource.fromPath(file))));
        // The settings of the ImportJob become the saved task that the tab opens, as loading the
        // task would supply them.
        JsonImportJob task = new JsonImportJob("JSON import " + collection, importJob.getSettings());
        DataTabManager.getInstance().openJsonImport(null, task);
        w.pump();
        JsonImportTab2 tab = lastTab(JsonImportTab2.class);
        // Run is pressed only after the tab has resolved its connection.
        w.waitFor(() -> tab.getConnection() != null, 5000);
        if (validate) {
            StandInWindow.press(tab, "Validate JSON before import");
        }
        StandInWindow.click(StandInWindow.toolItem(tab, "Run the task now"));
        return tab;
    }

    /** Job 2: the JSON import tab writes the file's documents into the target collection. */
    @Test
    void jsonImportWritesTheDocumentsOfTheFile() throws Exception {
        // Extended JSON: $date should arrive as a java.util.Date and $numberLong as a Long, which
        // the asserts below check.
        Path json = Files.writeString(folder.resolve("orders.json"),
                "{\"_id\": 1, \"item\": \"pen\", \"when\": {\"$date\": \"2024-05-01T10:00:00Z\"}}\n"
                        + "{\"_id\": 2, \"item\": \"ink\", \"qty\": {\"$numberLong\": \"5\"}}\n");
        JsonImportTab2 tab = openJsonImport(json, "orders", false);
        try {
            List<Document> orders = awaitDocuments("shop", "orders", 2);
            assertEquals(2, orders.size());
            assertTrue(orders.get(0).get("when") instanceof java.util.Date);
            // The list is sorted by _id, so index 1 is the ink order with _id 2.
            assertEquals(5L, orders.get(1).get("qty"));
        } finally {
            tab.dispose();
        }
    }

    /** Job 2, error path: with validation on, a malformed line stops the import before any write, and is reported. */
    @Test
    void malformedJsonLineIsReportedAndNothingIsWritten() throws Exception {
        // The second line has nothing after "a":, so validation should fail on it. The message is
        // expected to name the file and that line number.
        Path json = Files.writeString(folder.resolve("broken.json"), "{\"_id\": 1, \"a\": 1}\n{\"_id\": 2, \"a\": }\n");
        List<String> seen = new ArrayList<>();
        // A one-element array, because the lambda below cannot assign a plain local variable.
        JsonImportTab2[] tab = new JsonImportTab2[1];
        // The body waits up to 10 seconds for a dialog to be recorded. The handler stores each
        // dialog's text and closes it so the run can go on.
        w.withDialogs(() -> {
            tab[0] = openJsonImport(json, "broken", true);
            w.waitFor(() -> !seen.isEmpty(), 10000);
        }, d -> {
            seen.add(StandInWindow.describe(d));
            d.close();
        });
        try {
            assertTrue(!seen.isEmpty(), "an error is shown");
            String message = seen.get(0);
            assertTrue(message.contains("Import failed"), message);
            // contains("2") checks the line number loosely: any "2" in the message passes.
            assertTrue(message.contains("broken.json") && message.contains("2"), message);
            try (MongoClient client = MongoClients.create(w.server.getUri())) {
                // Zero documents shows that validation ran before any write, so even the valid
                // first line was not stored.
                assertEquals(0, collection(client, "shop", "broken").countDocuments());
            }
        } finally {
            tab[0].dispose();
        }
    }

    /**
     * Encodes one document to raw BSON and appends it to the stream. Calling it in a loop gives
     * the back-to-back documents that a .bson dump file holds.
     */
    private static void writeBson(OutputStream out, Document document) throws Exception {
        BasicOutputBuffer buffer = new BasicOutputBuffer();
        new DocumentCodec().encode(new BsonBinaryWriter(buffer), document, EncoderContext.builder().build());
        buffer.pipe(out);
    }

    /** Job 5: a mongodump folder (database folder with .bson files) is restored into its database by mongorestore. */
    @Test
    void bsonFolderImportRestoresTheDump() throws Exception {
        // mongorestore reads dump/<database>/<collection>.bson, so this layout restores into
        // dumpdb.things.
        Path db = Files.createDirectories(folder.resolve("dump").resolve("dumpdb"));
        // A Long and a Decimal128 check that the restore keeps BSON types. The ObjectIds are
        // created in order, so the _id sort in awaitDocuments gives back this same list.
        List<Document> written = List.of(new Document("_id", new ObjectId()).append("n", 1L),
                new Document("_id", new ObjectId()).append("n", new org.bson.types.Decimal128(java.math.BigDecimal.TEN)));
        try (OutputStream out = Files.newOutputStream(db.resolve("things.bson"))) {
            for (Document document : written) {
                writeBson(out, document);
            }
        }
        // The connection id is set on the job's options. The tab is handed the dump folder, not
        // the database folder inside it.
        BsonFolderImportJob job = new BsonFolderImportJob("BSON Folder Import", null);
        job.getOptions().setConnectionId(w.connection.getId());
        BsonFolderImportTab tab = BsonFolderImportTab.create(w.window.getTabFolder().getTabContainer(), null,
                null, job, folder.resolve("dump").toFile());
        try {
            StandInWindow.press(tab, "Run");
            assertEquals(written, awaitDocuments("dumpdb", "things", 2));
            // what mongorestore reports at its end, shown in the operations list
            assertEquals("2 document(s) restored successfully. 0 document(s) failed to restore.",
                    w.window.getJobRunner().getJobs().getLast().getMessage());
        } finally {
            tab.dispose();
        }
    }

    /** Job 5: a mongodump archive is restored, here into another database than the archived one. */
    @Test
    void bsonArchiveImportRestoresIntoTheChosenDatabase() throws Exception {
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            collection(client, "arch", "a").insertMany(List.of(new Document("x", 1), new Document("x", 2)));
        }
        Path archive = folder.resolve("arch.archive");
        // Writes an archive of arch.a through the shared connection. The job's target database,
        // arch_copy, makes the restore land in a different database.
        new ArchiveFile(archive.toFile(), "arch", List.of("a"), false).writeFrom(connection);
        BsonArchiveImportJob job = new BsonArchiveImportJob("BSON Archive Import", null);
        job.getOptions().setConnectionId(w.connection.getId());
        job.getOptions().setTargetDatabase("arch_copy");
        DataTabManager.getInstance().openBsonArchiveImport(null, job);
        w.pump();
        BsonArchiveImportTab tab = lastTab(BsonArchiveImportTab.class);
        try {
            // The first Text of the tab is taken as the archive path field.
            StandInWindow.findAll(tab, Text.class, x -> true).get(0).setText(archive.toString());
            StandInWindow.press(tab, "Run");
            List<Document> copied = awaitDocuments("arch_copy", "a", 2);
            try (MongoClient client = MongoClients.create(w.server.getUri())) {
                // The copy must equal the source with its _ids kept, both lists sorted by _id.
                assertEquals(collection(client, "arch", "a").find().sort(new Document("_id", 1)).into(new ArrayList<>()), copied);
            }
        } finally {
            tab.dispose();
        }
    }

    /**
     * Job 6: a saved collection import task opens in its tab with source and target; its import
     * job (run behind the Basic-edition check of the tab's Run) copies the documents.
     */
    @Test
    void collectionImportCopiesTheSourceCollection() {
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            // Dropped first so a second run against the same server starts again from exactly two
            // documents.
            collection(client, "shop", "src").drop();
            collection(client, "shop", "src").insertMany(List.of(new Document("_id", 1).append("v", "a"),
                    new Document("_id", 2).append("v", "b")));
        }
        var id = w.connection.getId();
        ImportJob importJob = new ImportJob(List.of(new ImportPair(
                new ImportTargetSpec(id, "shop", "dst", InsertionMode.DROP_EXISTING_COLLECTION),
                ImportSourceSpec.create(id, "shop", "src"))));
        CollectionImportJob task = new CollectionImportJob("Collection import", importJob.getSettings());
        DataTabManager.getInstance().openCollectionImport(null, task);
        w.pump();
        CollectionImportTab tab = lastTab(CollectionImportTab.class);
        try {
            // The tab resolves its source and target connections after it opens; the test reads
            // its fields directly once both are set.
            w.waitFor(() -> tab.sourceConnection != null && tab.targetConnection != null, 5000);
            assertEquals("src", tab.sourceCollection);
            assertEquals("dst", tab.targetCollection);
            assertEquals(InsertionMode.DROP_EXISTING_COLLECTION, tab.insertMode);
            w.window.runImportJob(task.getImportJob(), false);
            try (MongoClient client = MongoClients.create(w.server.getUri())) {
                // The source is read in natural order and the target sorted by _id. The two match
                // here because _ids 1 and 2 were inserted in that order.
                assertEquals(collection(client, "shop", "src").find().into(new ArrayList<>()), awaitDocuments("shop", "dst", 2));
            }
        } finally {
            tab.dispose();
        }
    }

    /**
     * The insertion modes the import units write with, on a collection that already holds _id 1:
     * overwrite replaces it, skip keeps it, new-id-on-clash keeps both, abort stops at the clash.
     */
    @Test
    void insertionModesTreatExistingIdsAsNamed() throws Exception {
        // Both lines carry v "new". _id 1 clashes with the seeded document and _id 2 does not.
        Path json = Files.writeString(folder.resolve("modes.json"), "{\"_id\": 1, \"v\": \"new\"}\n{\"_id\": 2, \"v\": \"new\"}\n");
        for (InsertionMode mode : List.of(InsertionMode.OVERWRITE_EXISTING, InsertionMode.SKIP,
                InsertionMode.INSERT_WITH_NEW_ID_ON_CLASH, InsertionMode.ABORT, InsertionMode.DROP_EXISTING_COLLECTION)) {
            // One collection per mode, such as modes_skip. Each round drops it and reseeds it with
            // _id 1 and v "old".
            String name = "modes_" + mode.name().toLowerCase();
            try (MongoClient client = MongoClients.create(w.server.getUri())) {
                collection(client, "shop", name).drop();
                collection(client, "shop", name).insertOne(new Document("_id", 1).append("v", "old"));
            }
            ImportJob job = new ImportJob(List.of(new JsonImportOperation(false,
                    new ImportConfig(w.connection.getId(), "shop", name, mode), FileSource.fromPath(json))));
            // Runs the import without any tab. The collection is checked right after execute
            // returns, with no wait.
            job.markBackground();
            job.execute(true);
            try (MongoClient client = MongoClients.create(w.server.getUri())) {
                List<Document> found = collection(client, "shop", name).find().into(new ArrayList<>());
                // Maps _id 1 to "1:" plus its v and any other document to its bare v, so SKIP
                // yields ["1:old", "new"].
                List<Object> values = found.stream().map(d -> d.get("_id").equals(1) ? "1:" + d.get("v") : d.get("v")).toList();
                switch (mode) {
                    // The find is unsorted, so these lists assume the document with _id 1 comes
                    // first.
                    case OVERWRITE_EXISTING, DROP_EXISTING_COLLECTION -> assertEquals(List.of("1:new", "new"), values, mode.name());
                    case SKIP -> assertEquals(List.of("1:old", "new"), values, mode.name());
                    case INSERT_WITH_NEW_ID_ON_CLASH -> {
                        assertEquals(3, found.size(), mode.name());
                        // The old _id 1 stays, and two documents have v "new": _id 2, and the
                        // clashing line stored under a new id.
                        assertTrue(values.contains("1:old") && found.stream().filter(d -> "new".equals(d.get("v"))).count() == 2);
                    }
                    // ABORT stops at the clash on the first line, so _id 2 is never written
                    // either.
                    case ABORT -> assertEquals(List.of("1:old"), values, mode.name());
                    default -> throw new AssertionError(mode);
                }
            }
        }
    }
}

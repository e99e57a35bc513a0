package t3.utils.export.exporter.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.bson.Document;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;

import app.eldanex.gui.AppWindow;
import t3.utils.jobs.JobStatus;
import t3.utils.operations.Operation;
import testsupport.Hosts;

/**
 * Issue 13, job 1: Collection &gt; Export on a collection of the server tree opens the export tab,
 * whose Run writes the collection to a file (JSON lines or CSV), or reports why it can't.
 */
class ExportTabTest {

    private static List<Document> documents;

    @TempDir
    Path folder;

    @BeforeAll
    static void collection() {
        Hosts.home();
        try (MongoClient client = Hosts.client()) {
            var items = client.getDatabase("shop").getCollection("items");
            items.drop();
            items.insertMany(List.of(new Document("name", "pen").append("price", 2.5).append("tags", List.of("a", "b")),
                    new Document("name", "ink").append("qty", 7).append("spec", new Document("ml", 30))));
            documents = items.find().into(new java.util.ArrayList<>());
        }
    }

    /** Opens the export tab from the tree's Export on shop.items, sets format and file, and runs it. */
    private static Operation export(String format, Path file) {
        Hosts.selectCollection("shop", "items");
        AppWindow window = AppWindow.getInstance();
        int before = window.getJobRunner().getJobs().size();
        window.getTreePanel().export();
        Hosts.pump();
        ExportTab tab = Hosts.findAll(AppWindow.getShell(), ExportTab.class).stream().filter(t -> t.isVisible())
                .reduce((first, second) -> second).orElseThrow();
        try {
            assertEquals("items", Hosts.after(tab, "Collection", Text.class).getText());
            Hosts.after(tab, "Format", Combo.class).setText(format);
            Hosts.after(tab, "File", Text.class).setText(file.toString());
            Hosts.click(Hosts.button(tab, "Run"));
            assertTrue(Hosts.waitFor(() -> window.getJobRunner().getJobs().size() > before
                    && window.getJobRunner().getJobs().get(before).isFinished(), 10000), "the export ends");
            return window.getJobRunner().getJobs().get(before);
        } finally {
            tab.dispose();
        }
    }

    @Test
    void jsonExportReimportsToTheSameDocuments() throws Exception {
        Path file = folder.resolve("items.json");
        Operation operation = export("JSON", file);
        assertEquals(JobStatus.DONE, operation.getStatus(), operation.getMessage());
        List<Document> read = Files.readAllLines(file).stream().map(Document::parse).toList();
        assertEquals(documents, read);
    }

    @Test
    void csvExportHasTheFieldsAsColumns() throws Exception {
        Path file = folder.resolve("items.csv");
        assertEquals(JobStatus.DONE, export("CSV", file).getStatus());
        try (CSVParser parser = CSVParser.parse(file, StandardCharsets.UTF_8, CSVFormat.DEFAULT.builder().setHeader().build())) {
            assertEquals(List.of("_id", "name", "price", "tags", "qty", "spec"), parser.getHeaderNames());
            List<CSVRecord> rows = parser.getRecords();
            assertEquals(2, rows.size());
            assertEquals(documents.get(0).getObjectId("_id").toHexString(), rows.get(0).get("_id"));
            assertEquals("2.5", rows.get(0).get("price"));
            assertEquals("[\"a\", \"b\"]", rows.get(0).get("tags"));
            assertEquals("", rows.get(1).get("price"));
            assertEquals(30, Document.parse(rows.get(1).get("spec")).getInteger("ml"));
        }
    }

    /** Job 2: the collection tab's export hands its current query to the export tab; only matches are written. */
    @Test
    void collectionTabExportsItsCurrentQuery() throws Exception {
        Hosts.selectCollection("shop", "items");
        AppWindow window = AppWindow.getInstance();
        window.openTab(new t3.utils.nodes.DocumentLocation(window.getTreePanel().getSelectedConnection(), "shop", "items", null), "test");
        Hosts.pump();
        utils.collectionview.CollectionViewTab collectionTab = Hosts.findAll(AppWindow.getShell(),
                utils.collectionview.CollectionViewTab.class).stream().filter(t -> "items".equals(t.getCollectionName()))
                .findFirst().orElseThrow();
        ExportTab tab = null;
        try {
            collectionTab.setQueryText("{\"qty\": {\"$gt\": 5}}");
            collectionTab.exportDocuments();
            Hosts.pump();
            tab = Hosts.findAll(AppWindow.getShell(), ExportTab.class).stream().reduce((a, b) -> b).orElseThrow();
            assertEquals(Document.parse("{\"qty\": {\"$gt\": 5}}"), Document.parse(Hosts.after(tab, "Query", Text.class).getText()));
            Path file = folder.resolve("query.json");
            Hosts.after(tab, "File", Text.class).setText(file.toString());
            int before = window.getJobRunner().getJobs().size();
            Hosts.click(Hosts.button(tab, "Run"));
            assertTrue(Hosts.waitFor(() -> window.getJobRunner().getJobs().size() > before
                    && window.getJobRunner().getJobs().get(before).isFinished(), 10000));
            assertEquals(List.of(documents.get(1)), Files.readAllLines(file).stream().map(Document::parse).toList());
        } finally {
            if (tab != null) {
                tab.dispose();
            }
            collectionTab.dispose();
        }
    }

    @Test
    void exportIntoAFolderThatCannotBeWrittenFailsWithTheReason() throws Exception {
        Path notAFolder = Files.writeString(folder.resolve("plain-file"), "x");
        Operation operation = export("JSON", notAFolder.resolve("items.json"));
        assertEquals(JobStatus.FAILED, operation.getStatus());
        assertNotNull(operation.getMessage());
        assertTrue(operation.getMessage().contains("plain-file"), operation.getMessage());
    }
}

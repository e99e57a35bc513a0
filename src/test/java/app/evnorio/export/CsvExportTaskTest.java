/*
 * Exports two compared document pairs to CSV and checks the file line by line. One pair differs in
 * a nested field, and one document exists only on the source side. The rows go through a
 * DocPairRetriever built over the same connection for both sides, and the column list comes from
 * FieldPathCollector over the two documents. CsvExportTask writes the connection names, then a
 * header with a src_ and tgt_ column per field path, then one line per pair.
 */
package app.evnorio.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


import app.diff.row.DiffRow;
import app.eldanex.gui.StandInWindow;
import app.evnorio.DiffRecord;
import app.evnorio.DiffRowBase;
import app.evnorio.DocPairRetriever;
import app.evnorio.FieldFilters;
import app.utils.connman.Connection;
import app.utils.document.SyncState;
import t3.compare.model.FieldMode;
import t3.compare.ui.export.ExportOptions;

/**
 * Issue 13, job 5: compared document pairs (read back by the retriever the compare results view
 * builds) written as CSV: a src_/tgt_ column pair per field path, missing sides described.
 */
class CsvExportTaskTest {

    /**
     * One window serves all tests of the class; it is opened before them and closed by JUnit after
     * them.
     */
    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void open() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    @TempDir
    Path folder;

    @Test
    void comparedPairsBecomeCsvWithAColumnPairPerField() throws Exception {
        // The pair shares _id 1 and name and differs only in spec.ml, 30 against 50.
        Document source = new Document("_id", 1).append("name", "pen").append("spec", new Document("ml", 30));
        Document target = new Document("_id", 1).append("name", "pen").append("spec", new Document("ml", 50));
        // Document 2 is inserted only on the source, which gives the SOURCE_ONLY row.
        w.connection.getDatabase("cmp").getCollection("src").insertMany(List.of(source, new Document("_id", 2).append("name", "ink")));
        w.connection.getDatabase("cmp").getCollection("tgt").insertOne(target);
        w.selectCollection("cmp", "src");
        Connection connection = w.window.getTreePanel().getSelectedConnection();
        DiffRecord sourceSide = new DiffRecord(connection, "cmp", "src", "{}", "{}");
        DiffRecord targetSide = new DiffRecord(connection, "cmp", "tgt", "{}", "{}");
        DiffRowBase pair = new DiffRowBase(sourceSide, targetSide, true, new FieldFilters(), FieldMode.ALL_FIELDS,
                new FieldFilters(), new FieldFilters());
        // The last two arguments are the _id values of the two sides, and null stands where the
        // target has no document.
        List<DiffRow> rows = new ArrayList<>(List.of(new DiffRow(SyncState.DIFFERING, sourceSide, targetSide, 1, 1),
                new DiffRow(SyncState.SOURCE_ONLY, sourceSide, targetSide, 2, null)));

        ExportOptions options = new ExportOptions();
        options.fileName = folder.resolve("diff.csv").toString();
        // A plain newline separator lets Files.readAllLines split the records exactly.
        options.recordSeparator = "\n";
        // Nested fields come out as dotted paths, so spec.ml appears beside name.
        Set<?> paths = new FieldPathCollector().collectFieldPaths(source, target);
        options.fields = new ArrayList<>((Set<String>) paths);
        assertTrue(options.fields.containsAll(List.of("name", "spec.ml")), options.fields.toString());

        CsvExportTask task = new CsvExportTask(new DocPairRetriever(rows, connection, connection, new FieldFilters(), pair),
                "src-conn", "tgt-conn", options);
        task.run();
        assertEquals(2, task.getWritten());

        // Indexes 0 and 1 hold the connection header and names, index 3 the column header, and
        // indexes 4 and 5 the two pairs; index 2 is not checked.
        List<String> lines = Files.readAllLines(Path.of(options.fileName));
        assertEquals("Source Connection,Target Connection", lines.get(0));
        assertEquals("src-conn,tgt-conn", lines.get(1));
        List<String> header = List.of(lines.get(3).split(","));
        // Each tgt_ column sits right after its src_ column, so adding one to the src_ index
        // reaches the target value.
        int ml = header.indexOf("src_spec.ml");
        int name = header.indexOf("src_name");
        assertEquals("tgt_spec.ml", header.get(ml + 1));
        // Splitting with limit -1 keeps trailing empty cells, so the indexes stay aligned with the
        // header.
        String[] differing = lines.get(4).split(",", -1);
        assertEquals("30", differing[ml]);
        assertEquals("50", differing[ml + 1]);
        assertEquals("pen", differing[name]);
        String[] sourceOnly = lines.get(5).split(",", -1);
        assertEquals("ink", sourceOnly[name]);
        // On a source-only row, the target cell holds a description instead of a value.
        assertEquals("No target field matched", sourceOnly[name + 1]);
    }
}

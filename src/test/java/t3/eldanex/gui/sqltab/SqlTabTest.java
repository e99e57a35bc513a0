package t3.eldanex.gui.sqltab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.custom.StyledText;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCursor;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.StandInWindow;
import t3.utils.settings.AppSettings;
import app.utils.Feature;
import app.utils.docsview.DocsLayout;
import t3.compare.ui.export.ExportOptions;
import t3.utils.execution.model.AggregateQuery;
import t3.utils.execution.model.QueryItem;
import t3.utils.errors.SqlParseException;
import t3.utils.sql.parse.SqlParser;

/**
 * Issue 15: the SQL tab as the toolbar's SQL opens it on a collection; each test starts behind the
 * tab's Pro-edition check of Run, with what the tab builds from the editor's text.
 */
class SqlTabTest {

    /**
     * Grouping query over the seeded data: x > 1 drops only {a, 1}, leaving b twice and a, c, d, e
     * once, so grouped and sorted by name it yields five rows a, b, c, d, e with counts 1, 2, 1,
     * 1, 1.
     */
    private static final String GROUPED = "select name, count(*) from c where x > 1 group by name order by name";

    /**
     * Fresh per test from JUnit; receives the CSV exports and the saved .sql file.
     */
    @TempDir
    Path folder;

    private SqlTab tab;

    /**
     * One window for the whole class, closed by AutoClose after the last test, so each test
     * disposes the tabs and views it opens itself.
     */
    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void data() throws Exception {
        w = StandInWindow.openInTempHome();
        // A separate driver client on the window's server URI; try-with-resources closes it once
        // the seed data is in.
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            var c = client.getDatabase("sqldb").getCollection("c");
            // Dropping first means the counts the tests expect hold even if sqldb.c already had
            // documents on this server.
            c.drop();
            c.insertMany(List.of(new Document("name", "b").append("x", 2), new Document("name", "a").append("x", 3),
                    new Document("name", "b").append("x", 5), new Document("name", "a").append("x", 1),
                    new Document("name", "c").append("x", 9), new Document("name", "d").append("x", 4),
                    new Document("name", "e").append("x", 7)));
        }
    }

    @BeforeEach
    void openTab() {
        // Selecting the collection first makes the toolbar action open its SQL tab on sqldb.c,
        // which the first test checks through getDatabaseName.
        w.selectCollection("sqldb", "c");
        AppWindow window = w.window;
        window.runInCurrentTab("toolbar");
        // Pumps pending UI events so the new tab exists before it is searched for.
        w.pump();
        // Several SQL tabs may be in the shell; reduce keeps the last match, taken as the one just
        // opened, and orElseThrow fails setup if none was found.
        tab = StandInWindow.findAll(w.shell, SqlTab.class, x -> true).stream().reduce((a, b) -> b).orElseThrow();
    }

    @AfterEach
    void closeTab() {
        tab.dispose();
    }

    /** The query the tab runs for its editor's text: parsed at the caret, as Run does after its check. */
    private ExplainQuery queryOf(String sql) throws SqlParseException {
        StyledText editor = StandInWindow.find(tab, StyledText.class, x -> true);
        editor.setText(sql);
        // With the caret at the end, statementAt picks the last statement in the text.
        editor.setCaretOffset(sql.length());
        // Parse errors surface from here as SqlParseException, which the error test expects from
        // this helper.
        return new ExplainQuery(tab, SqlParser.parse(editor.getText()).statementAt(editor.getCaretOffset()));
    }

    private static List<Document> rows(QueryItem item) {
        List<Document> rows = new ArrayList<>();
        // Reads the whole cursor; try-with-resources closes it even if a read fails.
        try (MongoCursor<Document> cursor = item.openCursor()) {
            cursor.forEachRemaining(rows::add);
        }
        return rows;
    }

    private static List<?> fields(AggregateCursorView view) {
        // Results are cast to DocumentContainer; the tests read the size of its field list as the
        // number of rows on the current page.
        return ((app.utils.document.DocumentContainer) view.getResults()).getFields();
    }

    /** Job 1: a grouping query returns the right rows, and the Query Code tab shows the same query as shell code. */
    @Test
    void groupedQueryReturnsTheRightRowsAndItsCode() throws Exception {
        assertEquals("sqldb", tab.getDatabaseName());
        QueryItem item = queryOf(GROUPED).toQueryItem();
        List<Document> rows = rows(item);
        assertEquals(List.of("a", "b", "c", "d", "e"), rows.stream().map(r -> r.getString("name")).toList());
        // The count column's name is left to the translator, so its value is taken from the first
        // key that is neither name nor _id; with GROUPED that gives 1, 2, 1, 1, 1.
        assertEquals(List.of(1, 2, 1, 1, 1), rows.stream().map(r -> ((Number) r.entrySet().stream()
                .filter(e -> !e.getKey().equals("name") && !e.getKey().equals("_id")).findFirst().orElseThrow().getValue()).intValue()).toList());

        // Sets the query, then has the panel render it before getCode reads the text.
        tab.queryCodePanel.setQuery(item);
        tab.queryCodePanel.refreshCode();
        String code = tab.queryCodePanel.getCode();
        // Either collection accessor form passes; the generated code is the failure message.
        assertTrue(code.contains("db.getCollection(\"c\").aggregate(") || code.contains("db.c.aggregate("), code);
        // $gt comes from x > 1, $group from group by and $sort from order by.
        assertTrue(code.contains("$group") && code.contains("$sort") && code.contains("$gt"), code);
    }

    /** Issue 66: SUM and AVG of DISTINCT values take each value once. */
    @Test
    void distinctSumAndAverageTakeEachValueOnce() throws Exception {
        // Writes to its own collection, dup, so sqldb.c keeps the seven documents the other tests
        // count on.
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            client.getDatabase("sqldb").getCollection("dup").insertMany(List.of(new Document("v", 2), new Document("v", 2),
                    new Document("v", 3)));
        }
        // Values 2, 2, 3: distinct gives {2, 3}, so sum 5 and average 2.5, where plain SUM and AVG
        // would give 7 and 7/3.
        Document row = rows(queryOf("select sum(distinct v) as s, avg(distinct v) as a from dup").toQueryItem()).get(0);
        // Read through Number so any numeric BSON type the aggregation returns passes.
        assertEquals(5, ((Number) row.get("s")).intValue(), row.toJson());
        assertEquals(2.5, ((Number) row.get("a")).doubleValue(), row.toJson());
    }

    /** Job 1, error path: a syntax error names what is wrong and where, the way the tab reports it. */
    @Test
    void syntaxErrorGivesItsPosition() {
        // The text ends right after the operator, so the reported position is the end of input,
        // 28, the text's length.
        SqlParseException error = assertThrows(SqlParseException.class, () -> queryOf("select name from c where x >"));
        assertEquals("select name from c where x >".length(), error.getPosition());
        assertTrue(error.getMessage() != null && !error.getMessage().isBlank());
        SqlParseException missing = assertThrows(SqlParseException.class, () -> queryOf("select name frm c"));
        // A misspelt FROM must give a position at or after 12, where frm begins, without pinning
        // the exact token.
        assertTrue(missing.getPosition() >= "select name ".length(), String.valueOf(missing.getPosition()));
    }

    /**
     * Job 2 and issue 13 job 3: the aggregate result view reads the open cursor page by page; its
     * export writes the documents read so far.
     */
    @Test
    void resultViewPagesThroughTheCursorAndExportsWhatItRead() throws Exception {
        // The cast fails the test if GROUPED is not run as an aggregation.
        AggregateQuery query = (AggregateQuery) queryOf(GROUPED).toQueryItem();
        // Built directly on the query's open cursor; the 2 before the feature flag is the page
        // size, so the five grouped rows span pages starting at 0, 2 and 4.
        AggregateCursorView view = new AggregateCursorView(tab, tab, DocsLayout.SQL_QUERY, query, null, query.openCursor(),
                w.window.getDocumentsContext(), AppSettings.getInstance().getDefaultViewMode(), null, 2,
                Feature.SQL_QUERY);
        try {
            // The first page arrives later, so the test polls up to five seconds for it.
            assertTrue(w.waitFor(() -> view.getResults() != null, 5000));
            assertEquals(2, fields(view).size());
            // Loads pages at 2 and 4, two rows each, reading forward through the same cursor.
            for (int start = 2; start <= 4; start += 2) {
                Object before = view.getResults();
                view.loadPage(start, 2);
                // Each page load puts a new results object in place, so reference inequality with
                // the previous one marks the page as arrived.
                assertTrue(w.waitFor(() -> view.getResults() != before, 5000), "page at " + start);
            }
            // The page at 4 holds only the fifth row, e.
            assertEquals(1, fields(view).size());

            ExportOptions options = new ExportOptions();
            options.fileName = folder.resolve("sql.csv").toString();
            // withDialogs returns the texts of the dialogs the export shows; the first reports the
            // count.
            List<String> seen = w.withDialogs(() -> view.exportResultsTo(options));
            // Five documents were read across the three pages, so all five are exported, not just
            // the last page.
            assertTrue(seen.get(0).contains("5 documents exported"), seen.toString());
            List<String> lines = Files.readAllLines(Path.of(options.fileName));
            assertEquals(6, lines.size(), lines.toString());
            assertTrue(lines.get(1).contains("a") && lines.get(5).contains("e"), lines.toString());
        } finally {
            view.dispose();
        }
    }

    /**
     * Job 3: File &gt; Save file writes the editor's SQL to the tab's .sql file; loading that file
     * into another SQL tab (what Load file does after its Pro-edition check) shows the same SQL.
     */
    @Test
    void sqlFileSavesAndLoadsBack() throws Exception {
        Path file = folder.resolve("report.sql");
        StyledText editor = StandInWindow.find(tab, StyledText.class, x -> true);
        editor.setText(GROUPED + ";\n");
        // Gives the tab its target path and links it to that file before saving.
        tab.setFilePath(file.toString());
        tab.setFileLinked(true);
        t3.utils.files.FileActions.saveFile(tab);
        // Saving may complete later, so the test waits for both the file and the cleared unsaved
        // flag.
        assertTrue(w.waitFor(() -> Files.exists(file) && !tab.isUnsaved(), 5000), "saved");
        assertEquals(GROUPED + ";\n", Files.readString(file));

        // Opens a second SQL tab on the still-selected collection; the last match is taken as that
        // tab.
        w.window.runInCurrentTab("toolbar");
        w.pump();
        SqlTab other = StandInWindow.findAll(w.shell, SqlTab.class, x -> true).stream().reduce((a, b) -> b).orElseThrow();
        try {
            assertTrue(other != tab);
            // A true result means the load succeeded; the tab must then hold the exact text and
            // the path, and show no unsaved changes.
            assertTrue(other.loadFileContent(file.toString(), "UTF-8"));
            assertEquals(GROUPED + ";\n", StandInWindow.find(other, StyledText.class, x -> true).getText());
            assertEquals(file.toString(), other.getFilePath());
            assertTrue(!other.isUnsaved());
        } finally {
            other.dispose();
        }
    }

    /**
     * Issue 13, job 2: the result view's export opens the export wizard (scope, then format);
     * Configure opens the export tab of the query's collection in that format, which writes it.
     */
    @Test
    void resultExportWizardOpensTheExportOfTheCollection() throws Exception {
        AggregateQuery query = (AggregateQuery) queryOf(GROUPED).toQueryItem();
        // A page size of 50 holds all five rows at once.
        AggregateCursorView view = new AggregateCursorView(tab, tab, DocsLayout.SQL_QUERY, query, null, query.openCursor(),
                w.window.getDocumentsContext(), AppSettings.getInstance().getDefaultViewMode(), null, 50,
                Feature.SQL_QUERY);
        t3.utils.export.exporter.gui.ExportTab export = null;
        try {
            assertTrue(w.waitFor(() -> view.getResults() != null, 5000));
            // The second lambda acts on the wizard while it is open: it checks that the scope page
            // defaults to Entire collection, moves on to the format page and picks CSV.
            w.withDialogs(() -> view.exportDocuments(), wizard -> {
                assertTrue(StandInWindow.find(wizard, org.eclipse.swt.widgets.Button.class, b -> b.getText().equals("Entire collection")).getSelection());
                StandInWindow.press(wizard, "Next >");
                org.eclipse.swt.widgets.Button csv = StandInWindow.find(wizard, org.eclipse.swt.widgets.Button.class, b -> b.getText().equals("CSV"));
                csv.setSelection(true);
                // In SWT, setSelection sends no Selection event, so one is sent to let the wizard
                // react to the CSV choice.
                csv.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
                // The closing button is matched by its text, Configure or Finish, with an optional
                // & mnemonic.
                StandInWindow.click(StandInWindow.findAll(wizard, org.eclipse.swt.widgets.Button.class, x -> true).stream()
                        .filter(b -> b.getText().matches("&?(Configure|Finish)")).findFirst().orElseThrow());
            });
            w.pump();
            export = StandInWindow.findAll(w.shell, t3.utils.export.exporter.gui.ExportTab.class, x -> true).stream()
                    .reduce((a, b) -> b).orElseThrow();
            // The export tab targets the whole collection c, not the five grouped rows.
            assertEquals("c", StandInWindow.after(export, "Collection", org.eclipse.swt.widgets.Text.class).getText());
            assertEquals("CSV", StandInWindow.after(export, "Format", org.eclipse.swt.widgets.Combo.class).getText());
            Path file = folder.resolve("c.csv");
            StandInWindow.after(export, "File", org.eclipse.swt.widgets.Text.class).setText(file.toString());
            StandInWindow.press(export, "Run");
            assertTrue(w.waitFor(() -> {
                try {
                    // Eight lines means a header plus all seven seeded documents of c.
                    return Files.exists(file) && Files.readAllLines(file).size() == 8;
                } catch (java.io.IOException e) {
                    return false;
                }
            }, 10000), "the collection is exported");
        } finally {
            // export stays null if the wizard step failed before the tab was found.
            if (export != null) {
                export.dispose();
            }
            view.dispose();
        }
    }
}

/*
 * Tests the query profiler's pieces directly, without building the whole tab: the status fetcher
 * switches profiling and reports its state, ProfilerQueries builds pipelines over system.profile,
 * the code and explain panels show one profiled entry, and QueryConnector connects to the profiled
 * member. One MongoStandIn server and connection are started once for the class, with 30 people
 * documents in shop, and closed after all tests. ProfilerQueries is initialised on that connection
 * before any test runs. Some tests open their own StandInWindow or a second server without a
 * profiler.
 */
package t3.eldanex.gui.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.StandInWindow;
import app.utils.connman.Connection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import standin.mongo.MongoStandIn;
import t3.eldanex.gui.profiler.model.ProfilerException;
import t3.eldanex.gui.profiler.model.ProfilerMessages;
import t3.eldanex.gui.profiler.model.ProfilingInfo;
import t3.eldanex.gui.profiler.query.ProfilerQueries;
import t3.eldanex.gui.profiler.query.ProfilerState;
import t3.eldanex.gui.profiler.query.ResultFields;
import t3.utils.aggregation.core.AggregationCursor;
import t3.utils.aggregation.core.AggregationOptions;
import t3.utils.aggregation.core.ProfileEntry;
import t3.utils.command.CommandBuilder;
import t3.utils.explain.ExplainPlan;
import t3.utils.explain.view.ExplainPanel;
import t3.utils.explain.view.ExplainPanelType;
import app.utils.document.DocumentField;
import t3.eldanex.gui.aggregation.AggregationTab;
import t3.eldanex.gui.intellishell.IntelliShellTab;
import t3.eldanex.gui.shell.ShellProfilerOptions;
import t3.utils.query.model.FindQuery;

/**
 * The query profiler's work behind its licence check (the tab itself asks for the licence when it is built): the
 * profiler switch, the grouped tables of system.profile, the drill-down into one profiled query, the connection to
 * the profiled member, and a server without a profiler.
 */
class QueryProfilerTest {

    /**
     * Shared by every test in the class and started once in start.
     */
    private static MongoStandIn server;
    private static Connection connection;
    /**
     * JUnit builds a new test instance for each test, so each test gets its own fetcher.
     */
    private final ProfilerStatusFetcher fetcher = new ProfilerStatusFetcher();

    @BeforeAll
    static void start() throws Exception {
        StandInWindow.useTempHome();
        server = MongoStandIn.start();
        connection = StandInWindow.connect("127.0.0.1", server.getPort());
        List<Document> people = new ArrayList<>();
        // Ages cycle 0 to 9, so each age appears three times among the 30 people; the explain test
        // below expects a scan of all 30.
        for (int i = 0; i < 30; i++) {
            people.add(new Document("age", i % 10).append("name", "person " + i));
        }
        connection.getDatabase("shop").getCollection("people").insertMany(people);
        // Called after the data is in place and before any test uses ProfilerQueries.
        ProfilerQueries.initialize(connection);
    }

    @AfterAll
    static void stop() {
        connection.close();
        server.close();
    }

    @Test
    void switchOnWithSlowQueryFilterAndOff() throws Exception {
        assertEquals(ProfilerState.FULL_ACCESS, fetcher.getStatus(connection, "sales"));
        // Switching on returns the resulting state, which echoes the filter that was applied.
        ProfilingInfo on = fetcher.applyProfiling(connection, "sales", ProfilerQueries.defaultFilter(), true);
        assertTrue(on.isEnabled());
        assertEquals(ProfilerQueries.defaultFilter(), on.getFilter());
        assertTrue(fetcher.describe(on).getString().contains("records the operations matching"));
        // Switching off passes no filter.
        ProfilingInfo off = fetcher.applyProfiling(connection, "sales", null, false);
        assertFalse(off.isEnabled());
        assertTrue(fetcher.describe(off).getString().startsWith("The profiler is off."));
    }

    /** A tab restored from a saved session whose connection can't be reopened saves the state it was restored from. */
    @Test
    void restoredTabWithoutItsConnectionSavesItsState() {
        // A bare shell on the default display, disposed in finally even when the assertion fails.
        Shell shell = new Shell(Display.getDefault());
        try {
            TabState saved = new TabState();
            // A random connection id matches no saved connection, so the connection cannot be
            // reopened.
            saved.put("connectionId", java.util.UUID.randomUUID().toString());
            saved.put("database", "shop");
            QueryProfilerTab tab = new QueryProfilerTab(saved, new t3.utils.tabs.ComponentParams("parent", shell));
            // Runs pending display events so that the tab's attempt to reopen has finished before
            // its state is read.
            StandInWindow.pump(shell.getDisplay());
            assertEquals("shop", tab.getSavedState().get("database"));
        } finally {
            shell.dispose();
        }
    }

    /** The result pages' cache keeps a run of 40,000 small documents when the next page joins it (far under 500 MB). */
    @Test
    void pageCacheKeepsTensOfThousandsOfSmallDocuments() {
        app.utils.docsview.PageCache cache = new app.utils.docsview.PageCache();
        List<DocumentField> run = new ArrayList<>();
        // 40,000 documents holding only an _id, each carrying its position as its index.
        for (int i = 0; i < 40_000; i++) {
            DocumentField doc = CommandBuilder.fromDocument(new Document("_id", i));
            doc.setIndex(i);
            run.add(doc);
        }
        cache.addPages(run, 0);
        // The next page starts at index 40,000, right after the run, so it joins the run instead
        // of replacing it.
        cache.addPages(List.of(CommandBuilder.fromDocument(new Document("_id", 40_000))), 40_000);
        // A first index still at 0 shows that the earlier 40,000 documents were kept.
        assertEquals(0, cache.getFirstIndex(), "the cache was cleared");
    }

    /** Runs the group-by table's query as the tab builds it and returns the rows' text in the given column. */
    private static List<String> groupBy(Shell shell, boolean byShape, ResultFields column) {
        // A new composite in the given shell holds the table; the shell is disposed by the caller.
        QueryResultsPanel table = new QueryResultsPanel(new org.eclipse.swt.widgets.Composite(shell, 0), connection,
                ResultsViewMode.GROUP_BY_TABLE);
        // The columns come from the same map that is passed to buildColumns, so the column index
        // found below follows the map's key order.
        Map<ResultFields, Integer> columns = ResultFields.getGroupByTableColumns(byShape);
        table.buildColumns(columns);
        List<Document> pipeline = new ArrayList<>();
        // Stages in order: restrict to shop.people, restrict to the last 24 hours, then group by
        // exact query or by query shape.
        pipeline.add(ProfilerQueries.collectionFilter(List.of("people"), "shop", "All collections"));
        pipeline.add(ProfilerQueries.durationFilterOf("24 hours"));
        pipeline.addAll(ProfilerQueries.getStages(connection.getClient(),
                byShape ? ProfilerQueries.groupByHashStages() : ProfilerQueries.groupByExactStages()));
        table.setConnector(AggregationCursor.create("shop", "system.profile", pipeline, AggregationOptions.builder().build()));
        // Reads the first page, starting at offset 0.
        table.runQuery(table.getPageSize(), 0);
        // The query runs in the background: the wait ends when the table is idle and holds rows,
        // ten seconds at most.
        assertTrue(StandInWindow.waitFor(shell.getDisplay(), () -> !table.isBusy() && table.table.getItemCount() > 0, 10_000), "no groups");
        int index = new ArrayList<>(columns.keySet()).indexOf(column);
        List<String> texts = new ArrayList<>();
        for (var item : table.table.getItems()) {
            texts.add(item.getText(index));
        }
        return texts;
    }

    @Test
    void profiledQueriesAreGroupedByExactQueryOrShapeAndDrilledInto() throws Exception {
        // a threshold of 0 ms: the stand-in answers faster than the default 100 ms
        fetcher.applyProfiling(connection, "shop", new Document("op", "query").append("millis", new Document("$gte", 0)), true);
        MongoCollection<Document> people = connection.getDatabase("shop").getCollection("people");
        // Three queries for age 5 and two for age 6.
        for (int i = 0; i < 3; i++) {
            people.find(new Document("age", 5)).first();
        }
        people.find(new Document("age", 6)).first();
        people.find(new Document("age", 6)).first();
        // Profiling is switched off before the tables read system.profile, so those reads add no
        // entries of their own.
        fetcher.applyProfiling(connection, "shop", null, false);

        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        try {
            // Grouped by exact query, the counts are 3 and 2; the strings are sorted to [2, 3] and
            // reversed, so the check does not depend on row order.
            assertEquals(List.of("3", "2"), groupBy(shell, false, ResultFields.COUNT).stream().sorted().toList().reversed());
            // Both filters have the same shape, {age: <value>}, so grouping by shape gives a
            // single group of 3 + 2 = 5.
            assertEquals(List.of("5"), groupBy(shell, true, ResultFields.COUNT));

            // drill into one run of {age: 5}: its code and its recorded plan
            Document row = connection.getDatabase("shop").getCollection("system.profile")
                    .find(new Document("command.filter", new Document("age", 5))).first();
            DocumentField rowField = CommandBuilder.fromDocument(row);
            // Turns the raw profile row into the entry that the code and plan panels read.
            ProfileEntry entry = ProfilerQueries.findProfileEntry(connection, "shop", rowField);
            assertNotNull(entry);
            MongoShellProfilerPanel code = new MongoShellProfilerPanel(shell, 0, ShellProfilerOptions.QUERY_PROFILER);
            code.initButtons();
            code.setProfileEntry(entry);
            code.updateView();
            // The entry turns back into a find with the recorded filter.
            FindQuery query = (FindQuery) entry.toQuery();
            assertEquals(new Document("age", 5), query.getFilter());
            assertTrue(code.getCode().contains("people") && code.getCode().contains("age"), code.getCode());

            ExplainPanel plan = new ExplainPanel(shell, ExplainPanelType.QUERY_PROFILER);
            // The plan is built from the entry's execution document and the server's version.
            plan.setPlan(ExplainPlan.of(ProfilerQueries.getExecutionDoc("shop", rowField), connection.getServerVersion()));
            Tree tree = StandInWindow.find(plan, Tree.class, t -> true);
            // first() sends limit 1: the recorded stages are a limit over a scan of all 30 documents
            assertEquals("Limit", tree.getItem(0).getText(0));
            assertEquals("Collection scan", tree.getItem(0).getItem(0).getText(0));
            // The fourth column of the scan row shows 30, the number of people in the collection.
            assertEquals("30", tree.getItem(0).getItem(0).getText(3));
        } finally {
            shell.dispose();
        }
    }

    @Test
    void serverWithoutProfilerIsReportedUnsupported() throws Exception {
        MongoServer plain = new MongoServer(new MemoryBackend());
        var address = plain.bind();
        try {
            Connection other = StandInWindow.connect("127.0.0.1", address.getPort());
            try {
                // assertSame checks for the UNSUPPORTED key constant itself, not just an equal
                // one.
                ProfilerException e = assertThrows(ProfilerException.class, () -> fetcher.getStatus(other, "shop"));
                assertSame(ProfilerMessages.UNSUPPORTED, e.getMessageKey());
            } finally {
                other.close();
            }
        } finally {
            // The outer finally shuts the server down after the inner finally has closed the
            // connection to it.
            plain.shutdownNow();
        }
    }

    @Test
    void connectsToTheProfiledMemberOrReportsIt() throws Exception {
        QueryConnector connector = new QueryConnector();
        // Connects with the configuration of the class's own server and waits at most 20 seconds
        // for the outcome.
        ConnectOutcome outcome = connector.connect(StandInWindow.config(server), new ProfilerConnection(connection))
                .getFuture().get(20, TimeUnit.SECONDS);
        assertFalse(outcome.hasError());
        assertFalse(outcome.getCheck().hasError());
        // The new connection reaches the same server as the profiled one; it is closed right after
        // the checks.
        assertEquals(connection.getServer(), outcome.getConnection().getServer());
        outcome.getConnection().close();

        // A null configuration finishes with an error and no connection; its future is awaited
        // with no timeout.
        ConnectOutcome cancelled = connector.connect(null, new ProfilerConnection(connection)).getFuture().get();
        assertTrue(cancelled.hasError());
        assertNull(cancelled.getConnection());
    }

    @Test
    void profiledFindOpensInACollectionTab() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            // A profile document built by hand: a find on shop.people with a filter, a sort and a
            // limit of 5.
            Document recorded = new Document("op", "query").append("ns", "shop.people")
                    .append("command", new Document("find", "people").append("filter", new Document("age", 7))
                            .append("sort", new Document("name", 1)).append("limit", 5));
            MongoShellProfilerPanel code = new MongoShellProfilerPanel(w.shell, 0, ShellProfilerOptions.QUERY_PROFILER);
            code.setProfileEntry(new ProfileEntry(recorded, w.connection, "shop"));
            code.openInCollectionTab();
            // Runs pending events so that the collection tab opens.
            w.pump();
            var pair = app.eldanex.gui.AppWindow.getPairForClass(t3.eldanex.gui.query.tabs.DataTab.class);
            assertNotNull(pair, "no collection tab opened");
            var tab = (t3.eldanex.gui.query.tabs.DataTab) pair.getSecond();
            // The filter, sort and limit each land in their own field of the collection tab.
            assertEquals(new Document("age", 7), Document.parse(tab.getQueryText()));
            assertEquals(new Document("name", 1), Document.parse(tab.getSort()));
            assertEquals(5, tab.getLimit());
        }
    }

    /** The Query Code of a profiled find in Python writes the filter's true and null as Python's True and None. */
    @Test
    void pythonQueryCodeUsesPythonLiterals() {
        Shell shell = new Shell(Display.getDefault());
        try {
            // The filter holds true and null, the two literals whose spelling differs in Python.
            Document recorded = new Document("op", "query").append("ns", "shop.people").append("command",
                    new Document("find", "people").append("filter", new Document("active", true).append("left", null)));
            MongoShellProfilerPanel code = new MongoShellProfilerPanel(shell, 0, ShellProfilerOptions.QUERY_PROFILER);
            code.initTitle();
            code.setProfileEntry(new ProfileEntry(recorded, connection, "shop"));
            code.updateView();
            // The language combo is found as the one offering a Python entry; select sends no
            // event, so Selection is sent by hand.
            org.eclipse.swt.widgets.Combo language = StandInWindow.find(code, org.eclipse.swt.widgets.Combo.class, c -> c.indexOf("Python") >= 0);
            language.select(language.indexOf("Python"));
            language.notifyListeners(SWT.Selection, new Event());
            // The generated Python writes True and None where the filter held true and null.
            assertTrue(code.getCode().contains("find({\"active\": True, \"left\": None})"), code.getCode());
        } finally {
            shell.dispose();
        }
    }

    private static Control activeTab(StandInWindow w) {
        // Gives the control of the selected tab in the active container, or null when no tab is
        // selected.
        var selection = w.window.getTabFolder().getActiveContainer().getSelection();
        return selection == null ? null : selection.getControl();
    }

    /**
     * Job 5, behind the tab's licence check: the Query Code of a profiled run, as the tab's drill-down shows it, opens
     * in IntelliShell (on the profiled database selected in the tree, with the code shown) and, as a pipeline, in the
     * aggregation editor, which runs it.
     */
    @Test
    void drillDownOpensTheQueryInIntelliShellAndTheAggregationEditor() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            MongoCollection<Document> people = w.connection.getDatabase("shop").getCollection("people");
            people.insertMany(List.of(new Document("age", 5).append("name", "a"), new Document("age", 6).append("name", "b")));
            // Profiling is switched on for the window's own connection, not the class one, so this
            // test's entries are recorded on that server.
            fetcher.applyProfiling(w.connection, "shop", new Document("op", "query").append("millis", new Document("$gte", 0)), true);
            people.find(new Document("age", 5)).first();
            // Selecting shop in the tree is what the IntelliShell tab's title reflects below.
            w.selectDatabase("shop");

            // the profiler tab's drill-down: the selected run's entry shown in its Query Code panel
            Document row = w.connection.getDatabase("shop").getCollection("system.profile")
                    .find(new Document("command.filter", new Document("age", 5))).first();
            ProfileEntry entry = ProfilerQueries.findProfileEntry(w.connection, "shop", CommandBuilder.fromDocument(row));
            MongoShellProfilerPanel code = new MongoShellProfilerPanel(w.shell, 0, ShellProfilerOptions.QUERY_PROFILER);
            // The title, filters and buttons are built before the entry is set; the buttons are
            // needed because they are pressed by label below.
            code.initTitle();
            code.initFilters();
            code.initButtons();
            code.setProfileEntry(entry);
            code.updateView();

            StandInWindow.press(code, "Open in IntelliShell");
            assertTrue(w.waitFor(() -> activeTab(w) instanceof IntelliShellTab, 10_000), "no IntelliShell tab");
            // The script opened in IntelliShell is exactly the code the panel showed.
            assertEquals(code.getCode(), ((IntelliShellTab) activeTab(w)).getScript());
            // The tab's title ends with the database selected in the tree.
            assertTrue(w.window.getTabFolder().getActiveContainer().getSelection().getText().endsWith(" shop"));

            StandInWindow.press(code, "Open in Aggregation Editor");
            assertTrue(w.waitFor(() -> activeTab(w) instanceof AggregationTab, 10_000), "no aggregation editor");
            AggregationTab aggregation = (AggregationTab) activeTab(w);
            assertEquals("shop.people", aggregation.getDatabaseName() + "." + aggregation.getCollectionName());
            // Run is found among the toolbar items by its text and fired by hand.
            for (ToolItem item : StandInWindow.find(aggregation, ToolBar.class, t -> true).getItems()) {
                if (item.getText().equals("Run")) {
                    item.notifyListeners(SWT.Selection, new Event());
                }
            }
            // first() sends limit 1: a $match and a $limit
            assertTrue(w.waitFor(() -> StandInWindow.find(aggregation, Label.class,
                    l -> l.getText().startsWith("2 stage(s) run on shop.people")) != null, 10_000), "the pipeline did not run");
        }
    }
}

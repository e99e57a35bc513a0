/*
 * Tests the schema explorer tab against a small "people" collection of four documents whose fields
 * vary in type and presence. Each test opens a StandInWindow, seeds the collection with people(),
 * and builds the tab directly with schemaTab(), which skips the edition prompt that
 * openSchemaAnalyzer() shows; the first test checks that prompt on its own. The other tests poll
 * scanned() until the scan label appears, then read results from the field tree and from
 * getAnalysis().
 */
package t3.eldanex.gui.schema;

import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.nth;
import static app.eldanex.gui.StandInWindow.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.document.FieldType;
import t3.schema.model.SchemaAnalysis;

/** Issue 20: the schema explorer tab and its scan options (the add-field dialog is tested in the reschema tab that uses it). */
class SchemaExplorerTest {

    @BeforeAll
    static void home() throws Exception {
        StandInWindow.useTempHome();
    }

    /**
     * Four documents: age is an integer in three and a string in one, and only the first two have
     * an address and tags, which gives the 75%/25% and 50% figures asserted below.
     */
    private static void people(StandInWindow w) {
        w.connection.getDatabase("shop").getCollection("people").insertMany(List.of(
                Document.parse("{name: 'Ann', age: 30, address: {city: 'Oslo'}, tags: ['a', 'b']}"),
                Document.parse("{name: 'Bob', age: 'forty', address: {city: 'Rome'}, tags: ['c']}"),
                Document.parse("{name: 'Cid', age: 25}"),
                Document.parse("{name: 'Dan', age: 41}")));
    }

    /** Collection &gt; Analyze Schema... without the edition asks for it, as the toolbar's Schema does, and opens nothing. */
    @Test
    void analyzeSchemaAsksForTheEdition() {
        try (StandInWindow w = StandInWindow.open()) {
            people(w);
            w.selectCollection("shop", "people");
            // withDialogs returns the texts of the dialogs shown while the action ran, and exactly
            // one is expected, the edition prompt.
            List<String> dialogs = w.withDialogs(() -> w.window.getDataHub().openSchemaAnalyzer());
            assertTrue(dialogs.size() == 1 && dialogs.get(0).startsWith("Feature not available"), dialogs.toString());
            // No SchemaTab may exist afterwards, which shows the prompt stopped the analyzer from
            // opening.
            assertNull(find(w.shell, SchemaTab.class, t -> true));
        }
    }

    /** Analyze Schema (the tab it opens once the licence allows it): mixed types, an embedded document and an array. */
    @Test
    void analyseMixedTypesEmbeddedDocumentAndArray() {
        try (StandInWindow w = StandInWindow.open()) {
            people(w);
            // The explorer panel shows its own licence prompt while the tab is built, so building
            // and waiting happen inside withDialogs and those dialog texts are collected.
            List<String> dialogs = w.withDialogs(() -> {
                schemaTab(w, "shop", "people");
                w.waitFor(() -> scanned(w) != null, 5000);
            });
            SchemaTab tab = find(w.shell, SchemaTab.class, t -> true);
            assertEquals("4 documents scanned", scanned(w).getText());
            Tree tree = nth(tab, Tree.class, 0);
            assertEquals("String 100.0%", row(tree, "name").getText(1));
            // Three Int32 ages and one String age out of four documents give 75.0% and 25.0%,
            // while the field's presence column stays at 100.0%.
            assertEquals("Int32 75.0%, String 25.0%", row(tree, "age").getText(1));
            assertEquals("100.0%", row(tree, "age").getText(2));
            assertEquals("Object 100.0%", row(tree, "address").getText(1));
            // address is in two of the four documents, so 50.0%, and address.city, present in the
            // same two, has a global probability of 0.5.
            assertEquals("50.0%", row(tree, "address").getText(2));
            assertEquals("Array 100.0%", row(tree, "tags").getText(1));

            SchemaAnalysis analysis = tab.getAnalysis();
            assertEquals(0.5, analysis.findField("address.city").getGlobalProbability());
            // tags[] counts array elements rather than documents: two in the first array plus one
            // in the second gives 3, all strings.
            assertEquals(3, analysis.findField("tags[]").getCount());
            assertEquals(1.0, analysis.findField("tags[]").getValue(FieldType.STRING).getTypeProbability());
            // The explorer panel beside the tree (charts, statistics, comments) is a Pro feature: without a
            // licence it offers the editions instead.
            assertTrue(dialogs.stream().anyMatch(d -> d.startsWith("Feature not available")), dialogs.toString());
        }
    }

    /** Scan options: first N documents reads exactly N. */
    @Test
    void scanFirstNReadsN() {
        try (StandInWindow w = StandInWindow.open()) {
            people(w);
            w.withDialogs(() -> {
                schemaTab(w, "shop", "people");
                w.waitFor(() -> scanned(w) != null, 5000);
            });
            SchemaTab tab = find(w.shell, SchemaTab.class, t -> true);
            w.withDialogs(() -> {
                press(tab, "Scan options...");
                // The label from the first scan already reads "4 documents scanned", so waiting
                // for a non-null label would pass at once; the wait is for text starting with "3
                // ".
                w.waitFor(() -> scanned(w) != null && scanned(w).getText().startsWith("3 "), 5000);
            }, wizard -> {
                press(wizard, "Custom");
                nth(wizard, Spinner.class, 0).setSelection(3);
                press(wizard, "Finish");
            });
            assertEquals("3 documents scanned", scanned(w).getText());
            assertNotNull(find(tab, Label.class, l -> l.getText().equals("First 3 documents")));
            assertEquals(3, tab.getAnalysis().getDocumentCount());
            // Only the first three inserted names appear, so the fourth document was not read.
            assertEquals(List.of("Ann", "Bob", "Cid"), names(tab.getAnalysis()));
        }
    }

    /** The schema tab of the collection, as DataHub opens it for Analyze Schema once the licence allows it. */
    static SchemaTab schemaTab(StandInWindow w, String database, String collection) {
        // Creates a tab item in the active container, puts a new SchemaTab into it as its control
        // and registers the item, with no licence check on the way.
        var tabs = w.window.getTabFolder();
        var item = tabs.createTab(tabs.getActiveContainer());
        SchemaTab tab = SchemaTab.create(tabs.getActiveContainer(), w.connection, database, collection);
        item.setControl(tab);
        tabs.addTab(item);
        return tab;
    }

    /**
     * Collects the string values seen for name; sorting makes the comparison independent of how
     * getTopValues orders values with equal counts.
     */
    private static List<String> names(SchemaAnalysis analysis) {
        return analysis.findField("name").getValue(FieldType.STRING).getTopValues(10).stream()
                .map(e -> (String) e.getKey()).sorted().toList();
    }

    /**
     * Returns null until both the SchemaTab and its "documents scanned" label exist, so it works
     * as a waitFor condition.
     */
    private static Label scanned(StandInWindow w) {
        SchemaTab tab = find(w.shell, SchemaTab.class, t -> true);
        return tab == null ? null : find(tab, Label.class, l -> l.getText().endsWith("documents scanned"));
    }

    /**
     * Matches only top-level rows, by the text of column 0; a missing field fails the test with
     * its name instead of returning null.
     */
    private static TreeItem row(Tree tree, String field) {
        for (TreeItem item : tree.getItems()) {
            if (item.getText(0).equals(field)) {
                return item;
            }
        }
        throw new AssertionError("No row " + field);
    }
}

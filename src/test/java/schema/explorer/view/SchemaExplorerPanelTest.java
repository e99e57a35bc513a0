/*
 * Builds a small collection whose fields mix types and nest, opens a schema tab on it and waits
 * for its analysis, then reaches the explorer panel through the listener on its comment field. The
 * tests call the panel's builders straight on that analysis and read back what they produced: the
 * label and value pairs of the Statistics tab, the text Copy statistics writes, the pie chart's
 * slices, and the breadcrumb items. The expected numbers follow from the four inserted documents.
 * Each test opens its own window and closes it when done.
 */
package schema.explorer.view;

import static app.eldanex.gui.StandInWindow.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.document.FieldType;
import javafx.scene.chart.PieChart;
import t3.eldanex.gui.schema.SchemaTab;
import t3.schema.model.SchemaAnalysis;
import t3.schema.model.SchemaField;

/**
 * Issue 20: the schema explorer panel beside the schema tab's tree. Showing a node needs the Pro edition's schema
 * explorer; these tests drive what the panel does once that check passes (its statistics, the text Copy statistics
 * puts in the clipboard, charts, breadcrumbs and comments) on the analysis the schema tab made.
 */
class SchemaExplorerPanelTest {

    @BeforeAll
    static void home() throws Exception {
        // Points the program's home directory at a temporary one once, before any test opens a
        // window.
        StandInWindow.useTempHome();
    }

    /** Opens the schema tab of a collection with mixed types, as Collection &gt; Analyze Schema does once the licence allows it. */
    private static SchemaTab analysed(StandInWindow w) {
        // Four people: age is an Int32 in three and a String in one, and only two have an embedded
        // address with a city; the expected percentages and sums below all come from this data.
        w.connection.getDatabase("shop").getCollection("people").insertMany(List.of(
                Document.parse("{name: 'Ann', age: 30, address: {city: 'Oslo'}}"),
                Document.parse("{name: 'Bob', age: 'forty', address: {city: 'Rome'}}"),
                Document.parse("{name: 'Cid', age: 25}"),
                Document.parse("{name: 'Dan', age: 41}")));
        w.withDialogs(() -> {
            var tabs = w.window.getTabFolder();
            var item = tabs.createTab(tabs.getActiveContainer());
            item.setControl(SchemaTab.create(tabs.getActiveContainer(), w.connection, "shop", "people"));
            tabs.addTab(item);
            // The schema tab analyses in the background; waits up to 5 s for a tab that has an
            // analysis.
            w.waitFor(() -> find(w.shell, SchemaTab.class, t -> t.getAnalysis() != null) != null, 5000);
        });
        // Looks the tab up again, since the one found inside the wait is not kept.
        return find(w.shell, SchemaTab.class, t -> t.getAnalysis() != null);
    }

    /** The explorer panel beside the tab's tree: the one whose comment field the tab shows. */
    private static SchemaExplorerPanel explorer(SchemaTab tab) {
        // The comment Text is recognised by the CommentFocusListener on its FocusOut event, which
        // is the link from the tab back to its panel.
        Text comment = find(tab, Text.class, t -> t.getTypedListeners(SWT.FocusOut, CommentFocusListener.class).findAny().isPresent());
        // The listener's panel field is the explorer panel; orElseThrow fails the test if no such
        // listener exists.
        return comment.getTypedListeners(SWT.FocusOut, CommentFocusListener.class).findFirst().orElseThrow().panel;
    }

    /** The rows of the Statistics tab: label to value. */
    private static Map<String, String> rows(SchemaExplorerPanel panel) {
        // A LinkedHashMap keeps the rows in display order.
        Map<String, String> rows = new LinkedHashMap<>();
        Control[] cells = panel.statsContent.getChildren();
        // Children alternate label and value, so cells are paired two at a time; with 7 children
        // the loop yields 3 rows and ignores the unpaired last cell.
        for (int i = 0; i + 1 < cells.length; i += 2) {
            rows.put(((Label) cells[i]).getText(), ((Label) cells[i + 1]).getText());
        }
        return rows;
    }

    /**
     * Statistics of a field with mixed types and of its numeric type, the same statistics as Copy statistics writes
     * them, and the pie chart of its types.
     */
    @Test
    void statisticsCopyTextAndChartOfAMixedField() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            SchemaTab tab = analysed(w);
            SchemaExplorerPanel panel = explorer(tab);
            SchemaAnalysis analysis = tab.getAnalysis();
            SchemaField age = analysis.findField("age");

            new StatisticsPanelBuilder(panel).render(age, analysis);
            Map<String, String> rows = rows(panel);
            // age is an Int32 in 3 of 4 documents (75%) and a String in 1 (25%), and it appears in
            // all 4.
            assertEquals("Int32 75.00%, String 25.00%", rows.get("Types:"));
            assertEquals("4", rows.get("Documents scanned:"));
            assertEquals("100.00% of the documents", rows.get("Present in:"));

            // Only the Int32 values count: 30, 25 and 41 give a minimum of 25, a maximum of 41, a
            // sum of 96 and an average of 96 / 3 = 32.
            new StatisticsPanelBuilder(panel).renderNumeric(age.getValue(FieldType.NUMBER_INT), age);
            rows = rows(panel);
            assertEquals("3", rows.get("Values:"));
            assertEquals(List.of("25", "41", "32", "96"), List.of(rows.get("Minimum:"), rows.get("Maximum:"),
                    rows.get("Average:"), rows.get("Sum:")));

            // This builder writes the statistics as text into its output buffer instead of into
            // widgets, the form Copy statistics uses.
            OptionsPanelBase copied = new OptionsPanelBase(panel);
            copied.render(analysis.findField("address.city"), analysis);
            String text = copied.output.toString();
            assertTrue(text.contains("Path: address.city"), text);
            // address.city is in 2 of the 4 documents (50%) but in both documents that have an
            // address (100% of its parent).
            assertTrue(text.contains("Present in: 50.00% of the documents"), text);
            assertTrue(text.contains("Present in parent: 100.00% of 'address'"), text);

            PieChart pie = (PieChart) panel.chartBuilder.createChart(age).orElseThrow();
            List<String> slices = new ArrayList<>();
            // Slice values are cast to long so that the counts 3 and 1 compare exactly, without
            // any decimals.
            pie.getData().forEach(slice -> slices.add(slice.getName() + "=" + (long) slice.getPieValue()));
            assertEquals(List.of("Int32 (75.0%)=3", "String (25.0%)=1"), slices);
        }
    }

    /**
     * Breadcrumbs into an embedded document: the path of a nested field, and a click on a step selects that node in
     * the schema tab's tree; while the edition check refuses to show a node, a typed comment changes no node.
     */
    @Test
    void breadcrumbsNavigateAndCommentsAreKept() throws Exception {
        try (StandInWindow w = StandInWindow.open()) {
            SchemaTab tab = analysed(w);
            SchemaExplorerPanel panel = explorer(tab);
            SchemaField city = tab.getAnalysis().findField("address.city");

            // Rebuilds the breadcrumb items for the nested field address.city.
            panel.itemModel.rebuild(city);
            List<String> path = new ArrayList<>();
            for (Object item : panel.itemModel.getItems()) {
                // A step with no label is the type icon, shown here as "(type icon)" so that it
                // has a place in the expected list.
                path.add(((BreadcrumbItem) item).getLabel().orElse("(type icon)"));
            }
            // the root document, the embedded document's field, its Object type, and the field in it
            assertEquals(List.of("people", "address", "(type icon)", "city"), path);
            // Index 1 is the "address" step, after the root document.
            BreadcrumbItem address = (BreadcrumbItem) panel.itemModel.getItems().get(1);
            // selecting the node in the tree shows it in the panel again, which asks for the edition first
            List<String> dialogs = w.withDialogs(() -> panel.itemModel.select(address));
            // Any dialog the selection raises must be the edition refusal; having none also
            // passes.
            assertTrue(dialogs.stream().allMatch(d -> d.startsWith("Feature not available")), dialogs.toString());
            TreeItem[] selection = find(tab, Tree.class, t -> true).getSelection();
            // The tree's selection moves to the address node even though the panel was refused.
            assertEquals(tab.getAnalysis().findField("address"), selection[0].getData());

            // the edition check refused to show the node, so a comment typed now belongs to no node
            String before = city.getComment();
            panel.commentText.setText("Where the person lives");
            assertEquals(before, city.getComment());
            assertEquals(before, tab.getAnalysis().findField("address").getComment());
        }
    }
}

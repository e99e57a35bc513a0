/*
 * Builds JavaFX charts for the schema explorer from the analysis model. It draws a pie of a
 * field's types, each slice sized by its count, and a bar chart of a scalar type's most frequent
 * values. Every chart goes through size(), which applies the width, height and animation flag
 * given at construction, so all charts from one builder have the same fixed size.
 */
package t3.schema.charts;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.Region;

import t3.schema.model.SchemaField;
import t3.schema.model.SchemaValue;
import t3.utils.bson.TextExtractor;

/**
 * Draws the schema explorer's charts: the share of each type of a field (pie), and the most frequent values of a
 * type (bars).
 */
public class ChartBuilder {

    /**
     * The largest number of values the bar chart shows.
     */
    private static final int TOP_VALUES = 10;

    private final double width;
    private final double height;
    private final boolean animated;

    public ChartBuilder(double width, double height, boolean animated) {
        this.width = width;
        this.height = height;
        this.animated = animated;
    }

    /** The title of the field's chart: the types it was seen with. */
    public static Optional<String> getTitle(SchemaField field) {
        // A title is given only to a field seen with at least one type, matching the cases where
        // createChart(SchemaField) draws a pie.
        return field.getValues().isEmpty() ? Optional.empty() : Optional.of("Types of '" + field.getName() + "'");
    }

    /** A pie of the field's types and their shares; empty for a field without values. */
    public Optional<Region> createChart(SchemaField field) {
        if (field.getValues().isEmpty()) {
            return Optional.empty();
        }
        PieChart chart = new PieChart();
        for (SchemaValue value : field.getValues()) {
            // The label shows the type's share of the field's occurrences to two decimals: a
            // probability of 0.12345 becomes round(1234.5) = 1235, then 12.35%. The slice is sized
            // by the raw count, so slice sizes agree with the labels.
            chart.getData().add(new PieChart.Data(value.getTypeName() + " ("
                    + Math.round(value.getTypeProbability() * 10000) / 100.0 + "%)", value.getCount()));
        }
        return Optional.of(size(chart));
    }

    /** Bars of the most frequent values of the type; empty for documents, arrays and types without values. */
    public Optional<Region> createChart(SchemaValue value) {
        // Documents and arrays have child fields and keep no distinct values, so they get no bars;
        // neither does a scalar type with no recorded values.
        if (!value.getFields().isEmpty() || value.getDistinctCount() == 0) {
            return Optional.empty();
        }
        CategoryAxis categories = new CategoryAxis();
        NumberAxis counts = new NumberAxis();
        counts.setLabel("Occurrences");
        BarChart<String, Number> chart = new BarChart<>(categories, counts);
        chart.setTitle("Most frequent values");
        chart.setLegendVisible(false);
        XYChart.Series<String, Number> series = new XYChart.Series<>();
        TextExtractor text = new TextExtractor();
        Set<String> labels = new HashSet<>();
        for (Map.Entry<Object, Long> entry : value.getTopValues(TOP_VALUES)) {
            String label = text.toDisplayString(entry.getKey());
            // A label longer than 20 characters is cut to 20 plus "...", so two different values
            // can end up with the same label.
            String shown = label.length() > 20 ? label.substring(0, 20) + "..." : label;
            String base = shown;
            // Repeated labels get a numbered suffix so each bar has its own category: a second
            // "abc" becomes "abc (2)" and a third "abc (3)".
            for (int i = 2; !labels.add(shown); i++) {
                shown = base + " (" + i + ")";
            }
            series.getData().add(new XYChart.Data<>(shown,
                    entry.getValue()));
        }
        chart.getData().add(series);
        return Optional.of(size(chart));
    }

    /**
     * Takes the Chart base type so that pies and bar charts share it; a max size equal to the
     * preferred size keeps a layout from stretching the chart.
     */
    private Region size(javafx.scene.chart.Chart chart) {
        chart.setAnimated(animated);
        chart.setPrefSize(width, height);
        chart.setMaxSize(width, height);
        return chart;
    }
}

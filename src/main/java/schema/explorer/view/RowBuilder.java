/*
 * Template for statistics output: render and renderNumeric choose the rows and format the numbers,
 * and every row goes through the abstract addRow, which subclasses send to labels, a grid or text.
 * Both NumberFormats belong to the instance and use the default locale: percentages keep exactly
 * two decimals and numbers up to four. Field rows give the name, the path, the mix of types and
 * how often the field is present. Value rows begin with the shared typeRows, then add lengths or
 * numeric aggregates.
 */
package schema.explorer.view;

import java.text.NumberFormat;
import java.util.StringJoiner;

import t3.schema.model.SchemaAnalysis;
import t3.schema.model.SchemaField;
import t3.schema.model.SchemaValue;

/**
 * Writes the statistics of a schema field or type as rows of label, value and unit; subclasses decide where the
 * rows go (widgets, a grid, text).
 */
abstract class RowBuilder {

    /**
     * NumberFormat is not thread-safe, so one builder should be used from one thread at a time.
     */
    private final NumberFormat percent = NumberFormat.getPercentInstance();
    private final NumberFormat number = NumberFormat.getNumberInstance();

    RowBuilder() {
        // With two fixed fraction digits, a share of 0.5 prints as "50.00%" and one of 1 as
        // "100.00%".
        percent.setMinimumFractionDigits(2);
        percent.setMaximumFractionDigits(2);
        number.setMaximumFractionDigits(4);
    }

    /** Adds a row; a null key makes a row of its own text only; unit may be null. */
    protected abstract void addRow(String key, String value, String unit);

    /** The statistics of a field within the analysed documents. */
    public void render(SchemaField field, SchemaAnalysis root) {
        addRow("Field", field.isRoot() ? field.getName() : field.getName(), null);
        // The root field has no path and no presence rows.
        if (!field.isRoot()) {
            addRow("Path", field.getFullPath(), null);
        }
        StringJoiner types = new StringJoiner(", ");
        for (SchemaValue value : field.getValues()) {
            // Each type is listed with its share of the field, so a type holding 0.75 of the
            // values reads as its name followed by "75.00%".
            types.add(value.getTypeName() + " " + percent.format(value.getTypeProbability()));
        }
        addRow("Types", types.toString(), null);
        addRow("Occurrences", number.format(field.getCount()), null);
        // Without an analysis root the scanned-documents row is left out.
        if (root != null) {
            addRow("Documents scanned", number.format(root.getDocumentCount()), null);
        }
        if (!field.isRoot()) {
            addRow("Present in", percent.format(field.getGlobalProbability()), "of the documents");
            // The parent row appears only for fields nested inside another field, never for
            // top-level fields.
            if (!field.getParent().isRoot()) {
                addRow("Present in parent", percent.format(field.getParentProbability()), "of '" + field.getParent().getName() + "'");
            }
        }
    }

    /** The statistics of a (not numeric) type of a field. */
    public void render(SchemaValue value, SchemaField field) {
        typeRows(value, field);
        // A negative minimum length skips all three length rows.
        if (value.getMinLength() >= 0) {
            // Types without child fields count characters and those with children count elements;
            // OBJECT overrides both with "fields".
            String unit = value.getFields().isEmpty() ? "characters" : "elements";
            if (value.getType() == app.utils.document.FieldType.OBJECT) {
                unit = "fields";
            }
            addRow("Minimum length", number.format(value.getMinLength()), unit);
            addRow("Maximum length", number.format(value.getMaxLength()), unit);
            addRow("Average length", number.format(value.getAverageLength()), unit);
        }
    }

    /** The statistics of a numeric type of a field. */
    public void renderNumeric(SchemaValue value, SchemaField field) {
        typeRows(value, field);
        addRow("Minimum", number.format(value.getMin()), null);
        addRow("Maximum", number.format(value.getMax()), null);
        addRow("Average", number.format(value.getAverage()), null);
        addRow("Sum", number.format(value.getSum()), null);
        addRow("Standard deviation", number.format(value.getStandardDeviation()), null);
    }

    private void typeRows(SchemaValue value, SchemaField field) {
        addRow("Field", field.getFullPath(), null);
        addRow("Type", value.getTypeName(), null);
        addRow("Values", number.format(value.getCount()), null);
        addRow("Share of the field", percent.format(value.getTypeProbability()), null);
        // A distinct count at or above SchemaValue.MAX_DISTINCT gets a "+" and is shown as a lower
        // bound.
        addRow("Distinct values", number.format(value.getDistinctCount())
                + (value.getDistinctCount() >= SchemaValue.MAX_DISTINCT ? "+" : ""), null);
    }
}

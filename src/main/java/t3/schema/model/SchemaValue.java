/*
 * Records the values of one field type as they arrive. A document or list passes its entries or
 * elements to child SchemaField objects, made the first time each name is seen, and records its
 * size as a length. Every other value is counted as a distinct value, up to a cap, and adds to the
 * number or text-length totals. The getters work out averages, spread and top values from these
 * running totals, and requestStatistics turns them into display rows on a background thread.
 */
package t3.schema.model;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.Decimal128;

import app.utils.NamedThread;
import app.utils.document.FieldType;
import t3.utils.bson.TextExtractor;

/**
 * One type a schema field was seen with: how often, the values seen (the 5000 first distinct ones with their
 * counts), number and text statistics, and for documents and arrays the fields below.
 */
public class SchemaValue extends SchemaNode {

    /** How many distinct values are kept per type for statistics and charts. */
    public static final int MAX_DISTINCT = 5000;

    private final SchemaAnalysis analysis;
    private final SchemaField field;
    private final FieldType type;
    /**
     * Child fields by name; an array type has at most one, "[]".
     */
    private final Map<String, SchemaField> fields = new LinkedHashMap<>();
    /**
     * Counts per distinct value in first-seen order, holding at most MAX_DISTINCT keys.
     */
    private final Map<Object, Long> distinct = new LinkedHashMap<>();
    private long count;
    /**
     * NaN marks that no number has been seen yet, so the first number sets both bounds.
     */
    private double min = Double.NaN;
    private double max = Double.NaN;
    private double sum;
    private double sumOfSquares;
    /**
     * -1 marks that no length has been recorded; getAverageLength checks for it.
     */
    private long minLength = -1;
    private long maxLength = -1;
    private long totalLength;

    SchemaValue(SchemaAnalysis analysis, SchemaField field, FieldType type) {
        this.analysis = analysis;
        this.field = field;
        this.type = type;
    }

    /** Records one value of this type. */
    void add(Object value) {
        // Counted before the children are walked, so child fields take this new count as the
        // number of the current occurrence.
        count++;
        if (value instanceof Document document) {
            for (Map.Entry<String, Object> entry : document.entrySet()) {
                fields.computeIfAbsent(entry.getKey(), name -> new SchemaField(analysis, this, name)).add(entry.getValue());
            }
            // A document's length is its number of fields.
            length(document.size());
            return;
        }
        if (value instanceof List<?> list) {
            for (Object element : list) {
                // Every element goes to the single "[]" field, whatever its type, and that field
                // then sorts the elements by type.
                fields.computeIfAbsent(SchemaField.ELEMENTS, name -> new SchemaField(analysis, this, name)).add(element);
            }
            length(list.size());
            return;
        }
        // Byte arrays compare by identity, so their contents as text become the key, which lets
        // equal contents count as one value.
        Object key = value instanceof byte[] bytes ? java.util.Arrays.toString(bytes) : value;
        Long seen = distinct.get(key);
        // A value already stored keeps counting after the cap, but a new value that arrives once
        // MAX_DISTINCT keys are held is not recorded in distinct at all.
        if (seen != null) {
            distinct.put(key, seen + 1);
        } else if (distinct.size() < MAX_DISTINCT) {
            distinct.put(key, 1L);
        }
        if (isNumeric()) {
            // Decimal128 values are converted through BigDecimal, and other numeric types through
            // Number.doubleValue.
            double number = value instanceof Decimal128 d ? d.bigDecimalValue().doubleValue() : ((Number) value).doubleValue();
            min = Double.isNaN(min) ? number : Math.min(min, number);
            max = Double.isNaN(max) ? number : Math.max(max, number);
            sum += number;
            // The running sum and sum of squares give the standard deviation later without keeping
            // the numbers.
            sumOfSquares += number * number;
        } else if (value instanceof String text) {
            length(text.length());
        }
    }

    private void length(long length) {
        // maxLength needs no -1 check, because any length is at least 0 and so exceeds it.
        minLength = minLength < 0 ? length : Math.min(minLength, length);
        maxLength = Math.max(maxLength, length);
        totalLength += length;
    }

    public SchemaField getField() {
        return field;
    }

    public FieldType getType() {
        return type;
    }

    public String getTypeName() {
        return type.getDescription();
    }

    /** How many values of this type were seen. */
    public long getCount() {
        return count;
    }

    /** The number of values the statistics were built from. */
    public long getValueCount() {
        return count;
    }

    /** The share of the field's occurrences that have this type. */
    public double getTypeProbability() {
        // count divided by the field's occurrences: a field seen 10 times, 4 of them as strings,
        // gives 0.4 for the string type.
        return field.getCount() == 0 ? 0.0 : (double) count / field.getCount();
    }

    public boolean isNumeric() {
        return type == FieldType.NUMBER || type == FieldType.NUMBER_INT || type == FieldType.NUMBER_LONG
                || type == FieldType.NUMBER_DECIMAL;
    }

    /** The fields of a document type, or the element field "[]" of an array type. */
    public List<SchemaField> getFields() {
        return new ArrayList<>(fields.values());
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getAverage() {
        // Divides by all values of the type; for a type that is not numeric, sum stays 0.
        return count == 0 ? Double.NaN : sum / count;
    }

    public double getSum() {
        return sum;
    }

    /** The standard deviation of the numbers seen. */
    public double getStandardDeviation() {
        if (count == 0) {
            return Double.NaN;
        }
        double mean = sum / count;
        // The population formula, mean of the squares minus the square of the mean. For 2 and 4
        // that is 20/2 − 3·3 = 1, so the result is 1.0. Math.max(0, …) stops rounding error from
        // leaving a small negative number under the root.
        return Math.sqrt(Math.max(0, sumOfSquares / count - mean * mean));
    }

    /** The shortest text (characters), array (elements) or document (fields); -1 when not such a type. */
    public long getMinLength() {
        return minLength;
    }

    public long getMaxLength() {
        return maxLength;
    }

    public double getAverageLength() {
        // Averages over the values counted, so strings of 3 and 5 characters give 4.0.
        return minLength < 0 || count == 0 ? Double.NaN : (double) totalLength / count;
    }

    /** The number of distinct values (at most {@link #MAX_DISTINCT} are told apart). */
    public int getDistinctCount() {
        return distinct.size();
    }

    /** The most frequent values with their counts, most frequent first. */
    public List<Map.Entry<Object, Long>> getTopValues(int limit) {
        // Sorts a copy of the entries by count, highest first; the sort is stable, so equal counts
        // keep their first-seen order.
        List<Map.Entry<Object, Long>> entries = new ArrayList<>(distinct.entrySet());
        entries.sort(Map.Entry.<Object, Long>comparingByValue(Comparator.reverseOrder()));
        // The result is a view of the sorted copy, not of the map, and a limit above the number of
        // values returns them all.
        return entries.subList(0, Math.min(limit, entries.size()));
    }

    /**
     * Works out the value statistics (distinct values, the most frequent ones) in the background and hands them to
     * the consumer as rows of label and text (a LinkedHashMap), on the computing thread.
     */
    public void requestStatistics(Consumer<Object> consumer) {
        // Starts a new thread for each request, and the consumer runs on it, so a caller updating
        // a UI must pass the result to its UI thread.
        new NamedThread(() -> {
            Map<String, String> rows = new LinkedHashMap<>();
            NumberFormat percent = NumberFormat.getPercentInstance();
            percent.setMaximumFractionDigits(2);
            TextExtractor text = new TextExtractor();
            // Documents and arrays report their number of child fields; an empty object or array
            // still gets the row, showing 0.
            if (!fields.isEmpty() || type == FieldType.OBJECT || type == FieldType.ARRAY) {
                rows.put(type == FieldType.ARRAY ? "Element fields" : "Fields", String.valueOf(fields.size()));
            } else {
                // A "+" marks that the cap was reached and there may be more distinct values.
                rows.put("Distinct values", getDistinctCount() + (getDistinctCount() >= MAX_DISTINCT ? "+" : ""));
                int rank = 1;
                for (Map.Entry<Object, Long> entry : getTopValues(10)) {
                    String shown = text.toDisplayString(entry.getKey());
                    // Each top value is shown up to 40 characters, with its count and its share of
                    // all values of the type; 25 of 100 shows as "25 (25%)".
                    rows.put("#" + rank++ + " " + (shown.length() > 40 ? shown.substring(0, 40) + "..." : shown),
                            entry.getValue() + " (" + percent.format((double) entry.getValue() / count) + ")");
                }
            }
            consumer.accept(rows);
        }, "SchemaValue statistics").start();
    }

    @Override
    public List<SchemaNode> getPath() {
        // Adds this type to the field's path, which is always a new list.
        List<SchemaNode> path = field.getPath();
        path.add(this);
        return path;
    }

    @Override
    public List<SchemaField> getChildren() {
        return getFields();
    }

    @Override
    public String toString() {
        return getTypeName();
    }

}

/*
 * Turns one ResultFields column of a profiler results row into cell text and a tooltip. Both
 * getText and getToolTipText derive from fullText, which looks up the column's field in the row
 * and formats it by kind. getText cuts long values to MAX_LENGTH characters plus an ellipsis, and
 * the tooltip then carries the whole text.
 */
package t3.eldanex.gui.profiler;

import java.util.Date;
import java.util.Locale;

import org.bson.Document;
import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.eldanex.gui.profiler.query.ResultFields;
import t3.utils.command.CommandBuilder;
import t3.utils.text.date.DateFormats;

/**
 * Shows one field of a profiler row: dates in local time, averages with one decimal, documents as compact
 * JSON (the whole value in the tooltip).
 */
class ResultLabelProvider extends ColumnLabelProvider {

    private static final int MAX_LENGTH = 200;

    final QueryResultsPanel panel;
    final ResultFields field;

    ResultLabelProvider(QueryResultsPanel panel, ResultFields field) {
        this.panel = panel;
        this.field = field;
    }

    @Override
    public String getText(Object element) {
        String text = fullText(element);
        // A 250-character value shows its first 200 characters followed by "...".
        return text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) + "..." : text;
    }

    @Override
    public String getToolTipText(Object element) {
        String text = fullText(element);
        // Short values get no tooltip, except in the generated command column, which always gets
        // its text as tooltip.
        return text.length() > MAX_LENGTH || field == ResultFields.GENERATED_COMMAND ? text : null;
    }

    private String fullText(Object element) {
        // Rows that are not document nodes, and rows lacking the field, give empty text.
        if (!(element instanceof DocumentField row)) {
            return "";
        }
        FieldNode node = row.getChild(field.getFieldName());
        if (node == null) {
            return "";
        }
        if (node instanceof ArrayField array) {
            return String.valueOf(CommandBuilder.arrayToValue(array));
        }
        if (node instanceof ObjectField object) {
            Document value = CommandBuilder.toDocument(object);
            // the parts a query does not use are left out
            value.values().removeIf(part -> part == null);
            return value.toJson();
        }
        Object value = node.getValue();
        if (value == null) {
            return "";
        }
        if (value instanceof Date date) {
            return DateFormats.DATE_TIME.format(date);
        }
        if (value instanceof Double number) {
            // Whole doubles lose the decimal point, so 12.0 shows as 12, while 12.36 shows as
            // 12.4, always with a dot whatever the locale.
            return number == Math.rint(number) ? String.valueOf(number.longValue()) : String.format(Locale.US, "%.1f", number);
        }
        return String.valueOf(value);
    }
}

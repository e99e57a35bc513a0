/*
 * Immutable starting values for a builder row. The two-argument constructor takes the value from
 * the field itself, and a null operator becomes Operator.EQUALS, so getOperator never returns
 * null.
 */
package t3.eldanex.mongodb.querybuilder;

import app.utils.document.FieldNode;

/**
 * The starting content of a new query builder row: the field (with its type and a sample value,
 * e.g. dropped from the results tree) and the operator. The field may be null for an empty row.
 */
public class Condition {

    private final FieldNode field;
    private final Operator operator;
    private final Object value;

    public Condition(FieldNode field, Operator operator) {
        // With a null field the value is null too.
        this(field, operator, field == null ? null : field.getValue());
    }

    public Condition(FieldNode field, Operator operator, Object value) {
        this.field = field;
        this.operator = operator == null ? Operator.EQUALS : operator;
        this.value = value;
    }

    public FieldNode getField() {
        return field;
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    /** The dotted field path, or "" when there is no field. */
    public String getPath() {
        // Covers both a missing field and a field with a null path.
        return field == null || field.getPath() == null ? "" : field.getPath();
    }
}

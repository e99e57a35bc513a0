/*
 * Enum of row operators. Each pairs the label shown in the combo with a MongoDB operator and a
 * ValueKind that picks the value editor, and lookups accept either the enum name or the label.
 */
package t3.eldanex.mongodb.querybuilder;

/**
 * The comparison of a query builder row. Each operator knows how it renders a field and value as
 * part of a find filter, and which kind of value editor it needs.
 */
public enum Operator {
    EQUALS("equals", "$eq", ValueKind.SINGLE),
    NOT_EQUALS("not equals", "$ne", ValueKind.SINGLE),
    LESS_THAN("less than", "$lt", ValueKind.SINGLE),
    LESS_THAN_OR_EQUAL("less than or equal", "$lte", ValueKind.SINGLE),
    GREATER_THAN("greater than", "$gt", ValueKind.SINGLE),
    GREATER_THAN_OR_EQUAL("greater than or equal", "$gte", ValueKind.SINGLE),
    /**
     * BETWEEN and the text operators have no single MongoDB operator, so getMongoOperator returns
     * null for them.
     */
    BETWEEN("between", null, ValueKind.RANGE),
    CONTAINS("contains", null, ValueKind.TEXT),
    NOT_CONTAINS("doesn't contain", null, ValueKind.TEXT),
    STARTS_WITH("starts with", null, ValueKind.TEXT),
    ENDS_WITH("ends with", null, ValueKind.TEXT),
    /**
     * EXISTS and NOT_EXISTS share $exists and are told apart only by its value: when a query is
     * loaded, false or 0 reads as NOT_EXISTS.
     */
    EXISTS("exists", "$exists", ValueKind.NONE),
    NOT_EXISTS("doesn't exist", "$exists", ValueKind.NONE),
    SIZE("has size", "$size", ValueKind.SINGLE),
    TEXT_SEARCH("text search", "$text", ValueKind.TEXT_SEARCH);

    /** The kind of value editor an operator takes. */
    public enum ValueKind {
        NONE, SINGLE, RANGE, TEXT, TEXT_SEARCH
    }

    private final String label;
    private final String mongoOperator;
    private final ValueKind valueKind;

    Operator(String label, String mongoOperator, ValueKind valueKind) {
        this.label = label;
        this.mongoOperator = mongoOperator;
        this.valueKind = valueKind;
    }

    public String getLabel() {
        return label;
    }

    public String getMongoOperator() {
        return mongoOperator;
    }

    public ValueKind getValueKind() {
        return valueKind;
    }

    /** True for the operators matched with a regular expression built from the typed text. */
    public boolean isTextMatch() {
        return valueKind == ValueKind.TEXT;
    }

    /** The operator of the name (enum name or label), or null when none has it. */
    public static Operator getByName(String name) {
        if (name == null) {
            return null;
        }
        for (Operator op : values()) {
            if (op.name().equals(name) || op.label.equals(name)) {
                return op;
            }
        }
        return null;
    }

    /** The operator shown with the label, or null. */
    public static Operator fromLabel(String label) {
        return getByName(label);
    }

    /** The labels of all operators in order, as listed in a row's operator combo. */
    public static String[] labels() {
        Operator[] values = values();
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = values[i].label;
        }
        return labels;
    }

    @Override
    public String toString() {
        return label;
    }
}

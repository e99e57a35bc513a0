/*
 * Keeps three mutable settings, defaulting to flattened documents, arrays as tables and a text
 * length of 255. It turns the length into the TypeOptions that SqlFormatter.typeName passes to a
 * type definition.
 */
package t3.utils.sqlexport.mongomappings;

import t3.veltavio.tosql.TypeOptions;

/**
 * How a new mapping turns documents into tables: embedded documents as columns of the parent
 * table or as tables of their own, arrays as tables or as JSON text, and the length of text
 * columns.
 */
public class MappingOptions {

    private boolean flattenDocuments = true;
    private boolean arraysAsTables = true;
    /**
     * Non-positive values are accepted here, but getTypeOptions replaces them.
     */
    private int stringLength = 255;

    public MappingOptions() {
    }

    public MappingOptions(boolean flattenDocuments, boolean arraysAsTables, int stringLength) {
        this.flattenDocuments = flattenDocuments;
        this.arraysAsTables = arraysAsTables;
        this.stringLength = stringLength;
    }

    public boolean isFlattenDocuments() {
        return flattenDocuments;
    }

    public void setFlattenDocuments(boolean flattenDocuments) {
        this.flattenDocuments = flattenDocuments;
    }

    public boolean isArraysAsTables() {
        return arraysAsTables;
    }

    public void setArraysAsTables(boolean arraysAsTables) {
        this.arraysAsTables = arraysAsTables;
    }

    public int getStringLength() {
        return stringLength;
    }

    public void setStringLength(int stringLength) {
        this.stringLength = stringLength;
    }

    public TypeOptions getTypeOptions() {
        // A length of 0 or less falls back to 255; for example, 0 gives the same types as the
        // default.
        return TypeOptions.DEFAULT.withStringLength(stringLength > 0 ? stringLength : 255);
    }

    public MappingOptions copy() {
        // An independent copy, so editing one mapping's options leaves the other's unchanged.
        return new MappingOptions(flattenDocuments, arraysAsTables, stringLength);
    }

    /** E.g. "Embedded documents as columns, arrays as tables". */
    public String getDescription() {
        // Both flags are always named, giving one of four texts.
        return (flattenDocuments ? "Embedded documents as columns" : "Embedded documents as tables")
                + (arraysAsTables ? ", arrays as tables" : ", arrays as JSON text");
    }

    @Override
    public String toString() {
        return getDescription();
    }
}

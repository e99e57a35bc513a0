/*
 * Models one field of the scanned schema and keeps three counters: every occurrence, the parent
 * occurrences that hold the field, and the documents that hold it. Values arrive from the parent
 * SchemaValue.add; each value's type picks a child SchemaValue, made the first time that type is
 * seen. The counters depend on the document count and the parent type's count being raised before
 * the field's values are added.
 */
package t3.schema.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.utils.document.FieldType;
import t3.utils.command.CommandBuilder;

/**
 * A field of an analysed schema: how often it was present, and one {@link SchemaValue} per type it was seen with.
 * The root field stands for the documents themselves; array elements form a field named "[]" below the array.
 */
public class SchemaField extends SchemaNode {

    /** The name of the field that holds the elements of an array. */
    public static final String ELEMENTS = "[]";

    private final SchemaAnalysis analysis;
    private final SchemaValue parentValue;
    private final String name;
    /**
     * Insertion order keeps the types in the order they were first seen.
     */
    private final Map<FieldType, SchemaValue> values = new LinkedHashMap<>();
    private long count;
    private long presentIn;
    private long documents;
    /**
     * The last document number and parent occurrence that were counted, so that repeats within one
     * document or one parent value count once; -1 because real numbers start at 1.
     */
    private long lastDocument = -1;
    private long lastParentOccurrence = -1;

    SchemaField(SchemaAnalysis analysis, SchemaValue parentValue, String name) {
        this.analysis = analysis;
        this.parentValue = parentValue;
        this.name = name;
    }

    /** Records one occurrence of the field with the value. */
    void add(Object value) {
        count++;
        // The analysis has already counted the current document, so this is that document's
        // number.
        long document = analysis.getDocumentCount();
        if (document != lastDocument) {
            lastDocument = document;
            documents++;
        }
        // Below a document or an array, the parent type's count identifies the parent value being
        // walked. For example, tags ["a", "b"] in one document add the "[]" field twice: count
        // becomes 2, while presentIn and documents each rise by 1.
        long occurrence = parentValue == null ? document : parentValue.getCount();
        if (occurrence != lastParentOccurrence) {
            lastParentOccurrence = occurrence;
            presentIn++;
        }
        FieldType type = CommandBuilder.typeOf(value);
        values.computeIfAbsent(type, t -> new SchemaValue(analysis, this, t)).add(value);
    }

    public String getName() {
        return name;
    }

    public boolean isRoot() {
        return parentValue == null;
    }

    /** The field this field sits in (the document field for a top-level field), or null for the root. */
    public SchemaField getParent() {
        return parentValue == null ? null : parentValue.getField();
    }

    /** The type of the parent field this field sits in, or null for the root. */
    public SchemaValue getParentValue() {
        return parentValue;
    }

    /** The dotted path, e.g. "address.city" or "tags[]"; empty for the root. */
    public String getFullPath() {
        if (isRoot()) {
            return "";
        }
        // Element fields join their parent path without a dot, so "tags" plus "[]" gives "tags[]",
        // and a field below the elements gives "tags[].name".
        String parentPath = getParent().getFullPath();
        if (parentPath.isEmpty()) {
            return name;
        }
        return ELEMENTS.equals(name) ? parentPath + name : parentPath + "." + name;
    }

    /** How many times the field occurred (array elements count one by one). */
    public long getCount() {
        return count;
    }

    /** The share of the parent's occurrences (documents, or arrays) that hold the field. */
    public double getParentProbability() {
        if (parentValue == null) {
            return 1.0;
        }
        // presentIn divided by the parent type's count, so a field present in 3 of 4 documents
        // gives 0.75; a parent count of zero gives 0 rather than a division by zero.
        return parentValue.getCount() == 0 ? 0.0 : (double) presentIn / parentValue.getCount();
    }

    /** The share of all scanned documents that hold the field. */
    public double getGlobalProbability() {
        long total = analysis.getDocumentCount();
        // Counts documents, not occurrences, so an array field with many elements still counts
        // once per document.
        return total == 0 ? 0.0 : (double) documents / total;
    }

    /** The field's types, in the order they were first seen. */
    public Collection<SchemaValue> getValues() {
        return Collections.unmodifiableCollection(values.values());
    }

    /** The type of the field, or null when it was never seen with it. */
    public SchemaValue getValue(FieldType type) {
        return values.get(type);
    }

    @Override
    public List<SchemaNode> getPath() {
        // Builds a new list from the root down, so the caller may change the list it gets.
        List<SchemaNode> path = parentValue == null ? new ArrayList<>() : parentValue.getPath();
        path.add(this);
        return path;
    }

    @Override
    public List<SchemaValue> getChildren() {
        // Returns a copy, unlike getValues, which is a read-only view.
        return new ArrayList<>(values.values());
    }

    @Override
    public String toString() {
        return isRoot() ? name : getFullPath();
    }
}

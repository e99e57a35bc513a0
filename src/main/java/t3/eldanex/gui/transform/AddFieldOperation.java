/*
 * Adds one field to a document, either a new empty field of a given type or a copy of a field
 * taken from the source document. apply finds the parent in the output document, builds the field
 * through buildField and returns the document for the target collection. Inside UnwindOperation
 * with retainSource set, setSourceValue supplies the unwound element, and sourcePath is then read
 * relative to that element instead of the whole source document. toMap and fromMap store the name,
 * parent path, type and source path; retainSource is saved by the enclosing unwind.
 */
package t3.eldanex.gui.transform;

import java.util.Map;

import t3.eldanex.gui.transform.OperationLog;
import t3.eldanex.gui.transform.TargetCollection;
import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;

public class AddFieldOperation extends Operation {

    String name;
    String parentPath;
    FieldType fieldType;
    String sourcePath;
    /**
     * Set per unwound element by UnwindOperation; while null, sourcePath is resolved against the
     * whole source document.
     */
    FieldNode sourceValue = null;
    boolean retainSource = false;

    /**
     * Creates a new field of the given type; the null sourcePath selects that mode in buildField
     * and getDescription.
     */
    public AddFieldOperation(TargetCollection targetCollection, String name, String parentPath, FieldType fieldType) {
        super(OperationType.ADD, targetCollection);
        this.name = name;
        this.parentPath = parentPath;
        this.fieldType = fieldType;
        this.sourcePath = null;
    }

    /**
     * Copies an existing field; fieldType stays null, so getDescription shows the source path
     * instead of a type.
     */
    public AddFieldOperation(TargetCollection targetCollection, String name, String parentPath, String sourcePath) {
        super(OperationType.ADD, targetCollection);
        this.name = name;
        this.parentPath = parentPath;
        this.fieldType = null;
        this.sourcePath = sourcePath;
    }

    private AddFieldOperation(TargetCollection targetCollection, String name, String parentPath, FieldType fieldType, String sourcePath) {
        super(OperationType.ADD, targetCollection);
        this.name = name;
        this.parentPath = parentPath;
        this.fieldType = fieldType;
        this.sourcePath = sourcePath;
    }

    /**
     * Carries over the settings and retainSource but not sourceValue, and keeps the same
     * TargetCollection instance rather than a copy.
     */
    public AddFieldOperation duplicate() {
        AddFieldOperation duplicated = new AddFieldOperation(getTargetCollection(), name, parentPath, fieldType, sourcePath);
        duplicated.setRetainSource(retainSource);
        return duplicated;
    }

    @Override
    public String getDescription() {
        // An empty parentPath means the top level, which the description names by the collection
        // name.
        if (sourcePath == null)
            return "Added new field " + name + " (" + fieldType.getDescription() + ") to " + (parentPath.isEmpty() ? getTargetCollection().getName() : parentPath);
        return "Added field " + name + " (" + sourcePath + ") to " + (parentPath.isEmpty() ? getTargetCollection().getName() : parentPath);
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setSourceValue(FieldNode sourceValue) {
        this.sourceValue = sourceValue;
    }

    public boolean isRetainSource() {
        return retainSource;
    }

    public void setRetainSource(boolean retainSource) {
        this.retainSource = retainSource;
    }

    /**
     * Returns the field to add under fieldName, or null after logging when the source field is
     * missing. For a new field, object and array types get their container classes and every other
     * type a plain FieldNode.
     */
    private FieldNode buildField(DocumentField document, String fieldName, OperationLog log) {
        if (sourcePath == null) {
            FieldNode field;
            if (fieldType.equals(FieldType.OBJECT)) {
                field = new ObjectField(fieldName);
            } else if (fieldType.equals(FieldType.ARRAY)) {
                field = new ArrayField(fieldName);
            } else {
                field = new FieldNode(fieldName, fieldType);
            }
            return field;
        }
        FieldNode source;
        // Three source modes: with no unwound element the path is resolved in the source document;
        // with an element and an empty path the element itself is used; with an element and a path
        // it is resolved inside the element, e.g. path price on an element holding price.
        if (sourceValue == null) {
            source = document.resolve(sourcePath);
        } else if (sourcePath.isEmpty()) {
            source = sourceValue;
        } else {
            source = sourceValue.resolve(sourcePath);
        }
        if (source != null) {
            // Containers are recreated empty, except the unwound element itself, which is placed whole; plain values
            // are copied.
            FieldNode copy;
            if (source == sourceValue) {
                copy = source.copy();
                copy.setName(fieldName);
            } else if (source instanceof ObjectField) {
                copy = new ObjectField(fieldName);
            } else if (source instanceof ArrayField) {
                copy = new ArrayField(fieldName);
            } else {
                copy = source.copyShallow();
                copy.setName(fieldName);
            }
            return copy;
        } else {
            // The _id of the searched document identifies it in the message; a missing _id is
            // reported in its place.
            FieldNode id = document.resolve("_id");
            log.log("Failed to find source field " + sourcePath + " in document with id: " + (id == null ? "_id not found" : id.getValue()));
            return null;
        }
    }

    @Override
    public OutputByCollection apply(DocumentField document, DocumentField sourceDocument, OperationLog log) {
        OutputByCollection result = new OutputByCollection();
        FieldNode target;
        // An empty parentPath targets the document root; a path that does not resolve leaves
        // target null, so nothing is added.
        if (parentPath.isEmpty()) {
            target = document;
        } else {
            target = document.resolve(parentPath);
        }
        // An existing child with the same name is left untouched and no field is added.
        if (target instanceof ObjectField && target.getChild(name) == null) {
            FieldNode field = buildField(sourceDocument, name, log);
            if (field != null) {
                ((ObjectField) target).addChild(field);
            }
        }
        if (target instanceof ArrayField) {
            // Array elements are named by position: appending to an array of size 3 creates an
            // element named 3.
            FieldNode field = buildField(sourceDocument, Integer.toString(target.getSize()), log);
            if (field != null) {
                ((ArrayField) target).append(field);
            }
        }
        // The document is returned whether or not a field was added.
        result.add2(getTargetCollection(), document);
        return result;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("name", name);
        map.put("parentPath", parentPath);
        // fieldType is null for copied fields, so its name is stored only when set.
        map.put("fieldType", fieldType == null ? null : fieldType.name());
        map.put("sourcePath", sourcePath);
        return map;
    }

    public static AddFieldOperation fromMap(TargetCollection targetCollection, Map map) {
        String name = (String) map.get("name");
        String parentPath = (String) map.get("parentPath");
        String fieldTypeName = (String) map.get("fieldType");
        FieldType fieldType = fieldTypeName == null ? null : FieldType.valueOf(fieldTypeName);
        String sourcePath = (String) map.get("sourcePath");
        // sourceValue and retainSource are not restored here; UnwindOperation.fromMap sets
        // retainSource afterwards.
        return new AddFieldOperation(targetCollection, name, parentPath, fieldType, sourcePath);
    }

    @Override
    public String toString() {
        return super.toString() + name + " " + parentPath + " " + fieldType;
    }

    @Override
    public Operation copy() {
        return duplicate();
    }
}

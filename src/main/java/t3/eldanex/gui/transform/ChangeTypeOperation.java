/*
 * Converts one field of a document to another FieldType by replacing its node in the parent. apply
 * resolves the field, converts its value through TextExtractor, falls back to the configured
 * default when the type is unsupported or conversion yields null, and builds a replacement node of
 * the target type. ExtractArrayOperation also runs it quietly to turn array elements into integer
 * keys.
 */
package t3.eldanex.gui.transform;

import java.util.Map;

import t3.eldanex.gui.transform.OperationLog;
import t3.eldanex.gui.transform.TargetCollection;
import t3.utils.command.CommandBuilder;
import t3.utils.bson.TextExtractor;
import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;

public class ChangeTypeOperation extends Operation {

    private String fieldPath;
    private final FieldType targetType;
    private final Object defaultValue;

    public ChangeTypeOperation(TargetCollection targetCollection, String fieldPath, FieldType targetType, Object defaultValue) {
        super(OperationType.CHANGE_TYPE, targetCollection);
        this.fieldPath = fieldPath;
        this.targetType = targetType;
        this.defaultValue = defaultValue;
    }

    /**
     * Builds an equal operation on a copy of the target collection; copy delegates here.
     */
    public ChangeTypeOperation retarget() {
        return new ChangeTypeOperation(getTargetCollection().copy(), fieldPath, targetType, defaultValue);
    }

    @Override
    public String getDescription() {
        return "Changed type of " + fieldPath + " to " + targetType;
    }

    @Override
    public OutputByCollection apply(DocumentField document, DocumentField sourceDocument, OperationLog log) {
        OutputByCollection result = new OutputByCollection();
        TextExtractor textExtractor = new TextExtractor();
        // A missing field leaves the document as it is.
        FieldNode existing = document.resolve(fieldPath);
        if (existing != null) {
            FieldType type = existing.getFieldType();
            // Already of the target type: the document is returned without rebuilding the field.
            if (targetType.equals(type)) {
                result.add2(getTargetCollection(), document);
                return result;
            }
            Object value;
            if (!TextExtractor.isSupported(type)) {
                log.log(sourceDocument.getChildValue() + ": field " + existing.getPath() + " is of type " + type.getDescription() + " and could not be converted. Using fallback value.");
                value = defaultValue;
            } else {
                value = existing.getValue();
                // Containers are first turned into a single array value or document so
                // TextExtractor gets one value to convert.
                if (type == FieldType.ARRAY) {
                    value = CommandBuilder.arrayToValue((ArrayField) existing);
                } else if (type == FieldType.OBJECT) {
                    value = CommandBuilder.toDocument((ObjectField) existing);
                }
                value = textExtractor.convert(type, value, targetType);
                // A null result, whether from failure or from a null input, takes the default
                // value.
                if (value == null) {
                    log.log(sourceDocument.getChildValue() + ": field " + existing.getPath() + " is of type " + type.getDescription() + " and could not be converted. Using fallback value.");
                    value = defaultValue;
                }
            }
            FieldNode newField;
            // Object and array targets are created empty; the converted value is used only for
            // plain types.
            if (targetType.equals(FieldType.OBJECT)) {
                newField = new ObjectField(existing.getName());
            } else if (targetType.equals(FieldType.ARRAY)) {
                newField = new ArrayField(existing.getName());
            } else {
                newField = new FieldNode(existing.getName(), targetType, value);
            }
            // Replace the old field in its parent, keeping its position.
            if (existing.getParent() instanceof ObjectField) {
                // The index is read before removal so insertAt puts the new field back in the same
                // slot, e.g. the second of three fields stays second. A parent that is neither an
                // object nor an array gets no replacement.
                ObjectField parentObject = (ObjectField) existing.getParent();
                int index = existing.getParent().getChildren().indexOf(existing);
                parentObject.remove(existing);
                parentObject.insertAt(index, newField);
            } else if (existing.getParent() instanceof ArrayField) {
                ((ArrayField) existing.getParent()).replaceChild(existing, newField);
            }
        }
        result.add2(getTargetCollection(), document);
        return result;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("fieldPath", fieldPath);
        // The type is stored with toEnumString and read back with FieldType.valueOf in fromMap.
        map.put("targetType", targetType.toEnumString());
        map.put("defaultValue", defaultValue);
        return map;
    }

    public static ChangeTypeOperation fromMap(TargetCollection targetCollection, Map map) {
        String fieldPath = (String) map.get("fieldPath");
        FieldType fieldType = FieldType.valueOf((String) map.get("targetType"));
        Object defaultValue = map.get("defaultValue");
        return new ChangeTypeOperation(targetCollection, fieldPath, fieldType, defaultValue);
    }

    @Override
    public String toString() {
        return super.toString() + fieldPath + " " + targetType + " " + defaultValue;
    }

    @Override
    public Operation copy() {
        return retarget();
    }
}

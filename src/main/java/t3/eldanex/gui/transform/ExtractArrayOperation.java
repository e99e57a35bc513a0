/*
 * Moves a field's values out of a document into a foreign collection, linking each extracted
 * document back by an integer key. apply sends every array element, or a single non-array value,
 * to the foreign collection as a document holding an extractedValue field and a key field, and
 * returns the changed parent document for the target collection. rowIndex supplies key values
 * across calls and is cleared by reset before a new run; nameSuffix feeds uniqueKeyName when key
 * names collide.
 */
package t3.eldanex.gui.transform;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import t3.eldanex.gui.transform.OperationLog;
import t3.eldanex.gui.transform.TargetCollection;
import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;

public class ExtractArrayOperation extends Operation {

    private final TargetCollection foreignCollection;
    private final String field;
    /**
     * When true, each array element in the parent is replaced by its own key; when false, the
     * whole array is replaced by one key field.
     */
    private final boolean foreignKeyInParent;
    /**
     * Next key value; it grows across documents, so keys stay distinct within a run.
     */
    private int rowIndex = 0;
    private int nameSuffix = 1;

    public ExtractArrayOperation(TargetCollection targetCollection, TargetCollection foreignCollection, String field, boolean foreignKeyInParent) {
        super(OperationType.EXTRACT_ARRAY, targetCollection);
        this.foreignCollection = foreignCollection;
        this.field = field;
        this.foreignKeyInParent = foreignKeyInParent;
    }

    public ExtractArrayOperation retarget() {
        return new ExtractArrayOperation(getTargetCollection().copy(), foreignCollection.copy(), field, foreignKeyInParent);
    }

    @Override
    public String getDescription() {
        return "Extracted " + field + " to " + foreignCollection.getName();
    }

    public String getField() {
        return field;
    }

    @Override
    public OutputByCollection apply(DocumentField document, DocumentField sourceDocument, OperationLog log) {
        OutputByCollection result = new OutputByCollection();
        // The path is resolved in the output document, which this method changes.
        FieldNode sourceField = document.resolve(field);
        if (sourceField == null) {
            // A document without the field goes to the target collection unchanged.
            result.add2(getTargetCollection(), document);
        } else if (sourceField instanceof ArrayField) {
            for (FieldNode element : (List<FieldNode>) sourceField.getChildren()) {
                DocumentField elementDoc = new DocumentField();
                FieldNode valueCopy = element.copyShallow();
                valueCopy.setParent(elementDoc);
                valueCopy.setName("extractedValue");
                elementDoc.addChild(valueCopy);
                // The key name is checked only against the new document's names, here just
                // extractedValue, so it is normally the base name, e.g. tags_foreignKey.
                String keyName = uniqueKeyName(sourceField.getName(), ((List<FieldNode>) elementDoc.getChildren()).stream().map(f -> f.getName()).collect(Collectors.toList()));
                FieldNode foreignKey = new FieldNode(keyName, FieldType.NUMBER_INT);
                foreignKey.setValue(rowIndex);
                elementDoc.addChild(foreignKey);
                if (foreignKeyInParent) {
                    // The element in the parent is first converted to an integer field, with
                    // rowIndex as fallback, and then set to rowIndex, so elements 0, 1 and 2 of
                    // the first array become keys 0, 1 and 2 matching their extracted documents.
                    new ChangeTypeOperation(getTargetCollection(), element.getPath(), FieldType.NUMBER_INT, rowIndex).applyQuietly(document, sourceDocument);
                    document.resolve(element.getPath()).setValue(rowIndex);
                    // In this mode rowIndex grows once per element.
                    rowIndex ++;
                }
                result.add2(foreignCollection, elementDoc);
            }
            if (!foreignKeyInParent) {
                // Replace the array in its parent with a single foreign key field.
                ObjectField parent = (ObjectField) sourceField.getParent();
                // Every extracted element of this array got the same rowIndex, so one key in the
                // parent links them all and rowIndex then grows once per document. The key name is
                // checked against the document's top-level names.
                parent.remove(sourceField);
                String keyName = uniqueKeyName(sourceField.getName(), ((List<FieldNode>) document.getChildren()).stream().map(f -> f.getName()).collect(Collectors.toList()));
                FieldNode foreignKey = new FieldNode(keyName, FieldType.NUMBER_INT);
                foreignKey.setValue(rowIndex);
                parent.addChild(foreignKey);
                rowIndex ++;
            }
            result.add2(getTargetCollection(), document);
        } else {
            // Any non-array value, including an object, becomes a single extracted document.
            DocumentField elementDoc = new DocumentField();
            FieldNode valueCopy = sourceField.copyShallow();
            valueCopy.setParent(elementDoc);
            valueCopy.setName("extractedValue");
            elementDoc.addChild(valueCopy);
            String keyName = uniqueKeyName(sourceField.getName(), ((List<FieldNode>) elementDoc.getChildren()).stream().map(f -> f.getName()).collect(Collectors.toList()));
            FieldNode foreignKey = new FieldNode(keyName, FieldType.NUMBER_INT);
            foreignKey.setValue(rowIndex);
            elementDoc.addChild(foreignKey);
            result.add2(foreignCollection, elementDoc);

            // The value is removed from its parent and replaced by a key holding the same rowIndex
            // as the extracted document.
            ObjectField parent = (ObjectField) sourceField.getParent();
            parent.remove(sourceField);
            String parentKeyName = uniqueKeyName(sourceField.getName(), ((List<FieldNode>) document.getChildren()).stream().map(f -> f.getName()).collect(Collectors.toList()));
            FieldNode parentForeignKey = new FieldNode(parentKeyName, FieldType.NUMBER_INT);
            parentForeignKey.setValue(rowIndex);
            parent.addChild(parentForeignKey);
            result.add2(getTargetCollection(), document);

            rowIndex ++;
        }
        return result;
    }

    /**
     * Returns name_foreignKey, or name_foreignKey_N with the next nameSuffix while the candidate
     * is taken, e.g. with tags_foreignKey present and nameSuffix 1 it returns tags_foreignKey_1.
     */
    public String uniqueKeyName(String name, List names) {
        String base = name + "_foreignKey";
        String candidate = base;
        while (names.contains(candidate)) {
            candidate = base + "_" + nameSuffix;
            nameSuffix ++;
        }
        // After this, the next collision starts at suffix 0 until reset sets 1 again.
        nameSuffix = 0; //we've made one, so reset the name suffix.
        return candidate;
    }

    @Override
    public void reset() {
        rowIndex = 0;
        nameSuffix = 1;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("foreignCollection", foreignCollection.toMap());
        map.put("field", field);
        map.put("foreignKeyInParent", foreignKeyInParent);
        return map;
    }

    public static ExtractArrayOperation fromMap(TargetCollection targetCollection, Map map) {
        TargetCollection foreignCollection = TargetCollection.fromMap((Map) map.get("foreignCollection"));
        String field = (String) map.get("field");
        // foreignKeyInParent is unboxed from the stored Boolean.
        boolean foreignKeyInParent = (Boolean) map.get("foreignKeyInParent");
        return new ExtractArrayOperation(targetCollection, foreignCollection, field, foreignKeyInParent);
    }

    @Override
    public boolean hasRelatedCollection() { return true; }

    @Override
    public TargetCollection getRelatedCollection() { return foreignCollection; }

    @Override
    public String toString() {
        return super.toString() + foreignCollection.getName() + " " + field + " " + foreignKeyInParent;
    }

    @Override
    public Operation copy() {
        return retarget();
    }
}

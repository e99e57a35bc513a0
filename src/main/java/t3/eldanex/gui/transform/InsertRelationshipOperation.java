/*
 * Adds an integer foreign key field to the top level of each document, taking its value from a
 * counter that links the document to a related collection. In automatic mode the counter grows
 * after every document; otherwise it changes only when incrementCounter is called, which
 * UnwindOperation does once per source document so all its unwound copies share one key. reset
 * sets the counter back to 0.
 */
package t3.eldanex.gui.transform;

import java.util.Map;

import t3.eldanex.gui.transform.OperationLog;
import t3.eldanex.gui.transform.TargetCollection;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;

public class InsertRelationshipOperation extends Operation {

    private String fieldName;
    private final TargetCollection relatedCollection;
    /**
     * Value for the next key; in automatic mode three documents get 0, 1 and 2.
     */
    private int incrementCounter = 0;
    private boolean automaticIncremental;

    /**
     * Defaults to automatic incrementing.
     */
    public InsertRelationshipOperation(String fieldName, TargetCollection targetCollection, TargetCollection relatedCollection) {
        this(fieldName, targetCollection, relatedCollection, true);
    }

    public InsertRelationshipOperation(String fieldName, TargetCollection targetCollection, TargetCollection relatedCollection, boolean automaticIncremental) {
        super(OperationType.INSERT_RELATIONSHIP, targetCollection);
        this.fieldName = fieldName;
        this.relatedCollection = relatedCollection;
        this.automaticIncremental = automaticIncremental;
    }

    public InsertRelationshipOperation retarget() {
        return new InsertRelationshipOperation(fieldName, getTargetCollection().copy(), relatedCollection.copy(), automaticIncremental);
    }

    @Override
    public OutputByCollection apply(DocumentField document, DocumentField sourceDocument, OperationLog log) {
        OutputByCollection result = new OutputByCollection();
        FieldNode foreignKey = new FieldNode(fieldName, FieldType.NUMBER_INT);
        // The current value is written before any increment, so the first document gets 0.
        foreignKey.setValue(incrementCounter);
        if (automaticIncremental) {
            incrementCounter();
        }
        // The field is added without checking for an existing one of the same name.
        document.addChild(foreignKey);
        result.add2(getTargetCollection(), document);
        return result;
    }

    @Override
    public String getDescription() {
        return "Related " + getTargetCollection().getName() + " with " + relatedCollection.getName();
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("fieldName", fieldName);
        map.put("relatedCollectionInfo", relatedCollection.toMap());
        map.put("automaticIncremental", automaticIncremental);
        return map;
    }

    public static InsertRelationshipOperation fromMap(TargetCollection targetCollection, Map map) {
        String fieldName = (String) map.get("fieldName");
        TargetCollection relatedCollection = TargetCollection.fromMap((Map) map.get("relatedCollectionInfo"));
        // automaticIncremental is unboxed from the stored Boolean.
        boolean automaticIncremental = (Boolean) map.get("automaticIncremental");
        return new InsertRelationshipOperation(fieldName, targetCollection, relatedCollection, automaticIncremental);
    }

    @Override
    public void reset() {
        incrementCounter = 0;
    }

    public void incrementCounter() {
        incrementCounter++;
    }

    public boolean isAutomaticIncremental() {
        return automaticIncremental;
    }

    @Override
    public boolean hasRelatedCollection() { return true; }

    @Override
    public TargetCollection getRelatedCollection() { return relatedCollection; }

    @Override
    public String toString() {
        return super.toString() + relatedCollection.getName();
    }

    @Override
    public Operation copy() {
        return retarget();
    }
}

/*
 * Base type for document transforms: each operation takes an output document and its source
 * document, changes the output and returns documents grouped by collection. toMap writes the type
 * and target collection, which restore reads first to pick the subclass's fromMap for the
 * remaining keys. reset lets subclasses holding counters start a new run.
 */
package t3.eldanex.gui.transform;

import java.util.HashMap;
import java.util.Map;

import t3.eldanex.gui.transform.OperationLog;
import t3.eldanex.gui.transform.TargetCollection;
import app.utils.document.DocumentField;

public abstract class Operation {
    private OperationType type;
    private TargetCollection targetCollection;

    public Operation(OperationType type, TargetCollection targetCollection) {
        this.type = type;
        this.targetCollection = targetCollection;
    }

    public OperationType getType() {
        return type;
    }

    public TargetCollection getTargetCollection() {
        return targetCollection;
    }

    public abstract String getDescription();

    public OutputByCollection applyQuietly(DocumentField document, DocumentField sourceDocument) {
        // Runs apply with a log that discards every message.
        return apply(document, sourceDocument, tier -> {});
    }

    public abstract OutputByCollection apply(DocumentField document, DocumentField sourceDocument, OperationLog log);

    /**
     * Operations without run state keep no counters, so nothing needs clearing.
     */
    public void reset() {
        //Do nothing unless overridden!
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("type", type.toString());
        map.put("targetCollectionInfo", targetCollection.toMap());
        return map;
    }

    /**
     * Expects the map shape written by toMap, with type holding an OperationType constant name.
     */
    public static Operation restore(Map map) {
        TargetCollection targetCollection = TargetCollection.fromMap((Map) map.get("targetCollectionInfo"));
        switch (OperationType.valueOf((String)map.get("type"))) {
            case ADD:
                return AddFieldOperation.fromMap(targetCollection, map);
            case CHANGE_TYPE:
                return ChangeTypeOperation.fromMap(targetCollection, map);
            case EXTRACT_ARRAY:
                return ExtractArrayOperation.fromMap(targetCollection, map);
            case INSERT_RELATIONSHIP:
                return InsertRelationshipOperation.fromMap(targetCollection, map);
            case UNWIND:
                return UnwindOperation.fromMap(targetCollection, map);
            default: return null;
        }
    }

    public abstract Operation copy();

    public boolean hasRelatedCollection() { return false; }
    public TargetCollection getRelatedCollection() { return null; }

    @Override
    public String toString() {
        return targetCollection.getName() + " - " + type + ": ";
    }


}

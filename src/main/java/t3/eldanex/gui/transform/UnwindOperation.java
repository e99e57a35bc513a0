/*
 * Splits one source document into several output documents, one per child of the field at
 * unwindPath, and runs a nested list of operations on each. For each child, apply deep-copies the
 * current document, hands the child to retain-source add operations as their source value and
 * applies every nested operation to the copy in list order. Only the copies reach the result;
 * outputs the nested operations return are dropped. reset, toMap, fromMap and copy all pass
 * through to the nested operations.
 */
package t3.eldanex.gui.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.transform.OperationLog;
import t3.eldanex.gui.transform.TargetCollection;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;

public class UnwindOperation extends Operation {
    List operations;
    String unwindPath;

    public UnwindOperation(TargetCollection targetCollection, String unwindPath, List operations) {
        super(OperationType.UNWIND, targetCollection);
        this.unwindPath = unwindPath;
        this.operations = operations;
    }

    @Override
    public String getDescription() {
        return "Unwind " + unwindPath;
    }

    @Override
    public void reset() {
        super.reset();
        for (Operation operation : (List<Operation>) operations) {
            operation.reset();
        }
    }

    @Override
    public OutputByCollection apply(DocumentField document, DocumentField sourceDocument, OperationLog log) {
        OutputByCollection result = new OutputByCollection();
        // The path is read from the source document, not from the document being built.
        FieldNode unwindField = sourceDocument.resolve(unwindPath);
        List insertOps = new ArrayList();
        // Non-automatic relationship operations are collected so their counters advance only after
        // all copies are made, giving every copy from this source document the same key.
        for (Operation operation : (List<Operation>) operations) {
            if (operation.getType().equals(OperationType.INSERT_RELATIONSHIP)) {
                InsertRelationshipOperation insert = (InsertRelationshipOperation) operation;
                // Non-automatic relationships are incremented once per unwound document.
                if (!insert.isAutomaticIncremental()) {
                    insertOps.add(insert);
                }
            }
        }
        // A missing field produces no output documents, though the collected counters still
        // advance.
        if (unwindField != null) {
            // Objects and arrays yield one copy per child, e.g. an array of three elements gives
            // three documents; any other value yields a single copy.
            if (unwindField.getFieldType().equals(FieldType.OBJECT) || unwindField.getFieldType().equals(FieldType.ARRAY)) {
                for (FieldNode child : (List<FieldNode>) unwindField.getChildren()) {
                    DocumentField copy = document.deepCopy();
                    // The child is renamed inside the source document itself, so nested operations
                    // and any later read see it as extractedValue.
                    child.setName("extractedValue");
                    applyToOperations(child, copy, sourceDocument, log);
                    result.add2(getTargetCollection(), copy);
                }
            } else {
                DocumentField copy = document.deepCopy();
                unwindField.setName("extractedValue");
                applyToOperations(unwindField, copy, sourceDocument, log);
                result.add2(getTargetCollection(), copy);
            }
        }
        for (InsertRelationshipOperation insert : (List<InsertRelationshipOperation>) insertOps) {
            insert.incrementCounter();
        }
        return result;
    }

    /**
     * Nested operations run in list order on the same copy, so later ones see fields added by
     * earlier ones.
     */
    private void applyToOperations(FieldNode element, DocumentField copy, DocumentField sourceDocument, OperationLog log) {
        for (Operation operation : (List<Operation>) operations) {
            if (operation.getType().equals(OperationType.ADD)) {
                AddFieldOperation addOp = (AddFieldOperation) operation;
                if (addOp.isRetainSource()) {
                    addOp.setSourceValue(element);
                }
            }
            operation.apply(copy, sourceDocument, log);
        }
    }

    /** Keeps the unwound path and the nested operations, which restore rebuilds. */
    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("unwindPath", unwindPath);
        List nested = new ArrayList();
        for (Operation operation : (List<Operation>) operations) {
            Map saved = operation.toMap();
            // AddFieldOperation.toMap leaves out retainSource, so it is saved here next to the
            // nested map.
            if (operation instanceof AddFieldOperation add) {
                saved.put("retainSource", add.isRetainSource());
            }
            nested.add(saved);
        }
        map.put("operations", nested);
        return map;
    }

    public static UnwindOperation fromMap(TargetCollection targetCollection, Map map) {
        List nested = new ArrayList();
        Object saved = map.get("operations");
        if (saved instanceof List) {
            for (Object operation : (List) saved) {
                Operation restored = Operation.restore((Map) operation);
                if (restored instanceof AddFieldOperation add) {
                    // A missing or non-true retainSource restores as false.
                    add.setRetainSource(Boolean.TRUE.equals(((Map) operation).get("retainSource")));
                }
                // Entries that restore to null are dropped; a missing operations list gives an
                // unwind with no nested operations.
                if (restored != null) {
                    nested.add(restored);
                }
            }
        }
        return new UnwindOperation(targetCollection, (String) map.get("unwindPath"), nested);
    }

    @Override
    public Operation copy() {
        // Each nested operation is copied through its own copy, while the target collection
        // instance is shared.
        List copies = new ArrayList();
        for (Operation operation : (List<Operation>) operations) {
            copies.add(operation.copy());
        }
        return new UnwindOperation(getTargetCollection(), unwindPath, copies);
    }
}

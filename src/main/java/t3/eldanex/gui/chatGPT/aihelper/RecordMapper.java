/*
 * Flattens a merged document schema into prompt fields by walking the tree depth-first. Each node
 * is emitted before its children, so fields come out in schema order with parents first. Every
 * field starts out included.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.List;

import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.eldanex.gui.chatGPT.model.PromptDataEntry;

/**
 * Turns the merged schema of a scanned collection into prompt fields: one per field path (nested fields as
 * a.b, array elements as a[]), with the field's type; all included to start with.
 */
final class RecordMapper {
    private RecordMapper() {
    }

    static List<PromptDataEntry.Field> toRecords(DocumentField document) {
        List<PromptDataEntry.Field> fields = new ArrayList<>();
        if (document != null) {
            addChildren(document, "", fields);
        }
        return fields;
    }

    private static void addChildren(FieldNode parent, String prefix, List<PromptDataEntry.Field> out) {
        for (FieldNode child : (List<FieldNode>) parent.getChildren()) {
            // Children of an array all map to the array's path plus [], whatever their names;
            // items holding objects with qty gives items, items[] and items[].qty.
            String path = parent instanceof ArrayField ? prefix + "[]" : prefix.isEmpty() ? child.getName() : prefix + "." + child.getName();
            // Because all array children share one path, only the first is added and descended
            // into; later elements and their subtrees are skipped.
            if (parent instanceof ArrayField && out.stream().anyMatch(f -> f.getPath().equals(path))) {
                continue;
            }
            // A node without a field type is listed as "unknown".
            out.add(new PromptDataEntry.Field(path, child.getFieldType() == null ? "unknown" : child.getFieldType().getDescription(), true));
            if (child instanceof ObjectField || child instanceof ArrayField) {
                addChildren(child, path, out);
            }
        }
    }
}

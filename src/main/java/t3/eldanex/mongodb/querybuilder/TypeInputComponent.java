/*
 * Restores a value input from a TypeInputField state and writes its current type and value back
 * into a new one. The parent, owner and callbacks come from the component params.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.TabDescriptorBase;

/**
 * A typed value input rebuilt from a saved "TypeInput" state (type id under input.type, value
 * under input.value); it saves itself in the same form.
 */
public class TypeInputComponent extends AbstractValueInput {

    public TypeInputComponent(TypeInputField state, ComponentParams params) {
        super((Composite) params.get("parent"), (ConfigTreeView) params.get("owner"),
                typeOf(state), state.get("input.value"), (QueryBuilderCallbacks) params.get("callbacks"), null);
    }

    private static FieldType typeOf(TypeInputField state) {
        Object id = state.get("input.type");
        // Only a numeric id is looked up. A missing or non-numeric id, or one that fromMongoTypeId
        // turns into null, falls back to STRING.
        FieldType type = id instanceof Number n ? FieldType.fromMongoTypeId(n.intValue()) : null;
        return type == null ? FieldType.STRING : type;
    }

    @Override
    protected void applyValue() {
        updateValue(fieldNode.getFieldType(), fieldNode.getValue());
    }

    @Override
    public TabDescriptorBase getState() {
        TypeInputField state = new TypeInputField();
        FieldNode node = getFieldNode();
        state.put("input.type", node.getFieldType().getMongoTypeId());
        // A null value is left out, so only input.type is saved.
        if (node.getValue() != null) {
            state.put("input.value", node.getValue());
        }
        return state;
    }
}

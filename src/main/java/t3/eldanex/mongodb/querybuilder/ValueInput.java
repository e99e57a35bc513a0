/*
 * A concrete value input for the query builder whose state can be saved and restored. The create
 * factories build the widget and register it for state saving. saveState records the field node's
 * Mongo type id, plus its value when that is not null. The persistence constructor starts from a
 * string type with an empty value, then applies the saved type and value. applyValue pushes the
 * field node's current type and value into updateValue.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.TabDescriptorBase;

public final class ValueInput extends AbstractValueInput {

    private static final String CLASS_NAME = "ValueInput";

    public static ValueInput create(Composite parent, ConfigTreeView owner, FieldType fieldType,
                                      Object value, QueryBuilderCallbacks callbacks) {
        // No editor factory is passed.
        return create(parent, owner, fieldType, value, callbacks, null);
    }

    public static ValueInput create(Composite parent, ConfigTreeView owner, FieldType fieldType,
                                      Object value, QueryBuilderCallbacks callbacks, EditorFactory model) {
        ValueInput component = new ValueInput(parent, owner, fieldType, value, callbacks, model);
        // Registered right after construction so the new widget takes part in state saving.
        component.registerState();
        return component;
    }

    public ValueInput(Composite parent, ConfigTreeView owner, FieldType fieldType,
                                      Object value, QueryBuilderCallbacks callbacks, EditorFactory model) {
        super(parent, owner, fieldType, value, callbacks, model);
    }

    @Override
    protected void applyValue() {
        updateValue(
                fieldNode.getFieldType(), fieldNode.getValue());
    }

    /**
     * The placeholder type and value come first because the saved ones are applied after
     * construction, type before value.
     */
    ValueInput(ValueInputState state, ComponentParams params) {
        this((Composite) params.get("parent"), (ConfigTreeView) params.get("owner"),
                FieldType.STRING, "",
                (QueryBuilderCallbacks) params.get("callbacks"),
                null);
        setFieldType(state.getInputType());
        valueEditor.setValue(state.getInputValue());
    }

    public static String getSubordinateStateKey() {
        return "valueEditor";
    }

    public final ValueInputState saveState() {
        ValueInputState state = new ValueInputState();
        FieldNode node = getFieldNode();
        state.put("input.type", node.getFieldType().getMongoTypeId());
        // A null value is left out of the state.
        if (node.getValue() != null) {
            state.put("input.value", node.getValue());
        }
        return state;
    }

    @Override
    public TabDescriptorBase getState() {
        return saveState();
    }
}

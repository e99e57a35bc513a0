/*
 * Holds a value input's saved properties and reports itself as type "ValueInput", version 1. It
 * reads the type id and value back with the same STRING fallback that TypeInputComponent uses, and
 * creates the ValueInput from itself.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.Map;

import app.utils.document.FieldType;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of a query builder value input: the Mongo type id under input.type and the value
 * under input.value. It rebuilds a {@link ValueInput}.
 */
public class ValueInputState extends TabDescriptorBase {

    public ValueInputState() {
    }

    public ValueInputState(Map properties) {
        super(properties);
    }

    @Override
    public String getType() {
        return "ValueInput";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /** The saved type; STRING when none was saved. */
    FieldType getInputType() {
        Object id = get("input.type");
        // Any Number is converted with intValue before the lookup; anything else, null included,
        // yields STRING.
        FieldType type = id instanceof Number n ? FieldType.fromMongoTypeId(n.intValue()) : null;
        return type == null ? FieldType.STRING : type;
    }

    Object getInputValue() {
        return get("input.value");
    }

    @Override
    public Persistable createComponent(ComponentParams params) {
        return new ValueInput(this, params);
    }
}

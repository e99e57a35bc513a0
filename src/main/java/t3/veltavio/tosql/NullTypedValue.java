/*
 * An SqlValue with a SQL type but no value; both its value and its empty value are null.
 */
package t3.veltavio.tosql;

public class NullTypedValue extends SqlValue {
    public NullTypedValue(SqlType type) {
        super(type, null);
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public Object getEmptyValue() {
        return null;
    }

}

/*
 * Lists the kinds of value a column can map to, and supports double dispatch through visit. visit
 * calls the ValueVisitor method matching this constant and returns that method's result.
 */
package t3.veltavio.column;

public enum ValueType {
    STRING,
    BYTES,
    TIMESTAMP,
    BOOL,
    JSON,
    DOUBLE,
    INT32,
    INT64,
    DECIMAL;

    public Object visit(ValueVisitor visitor) {

        switch (this) {
            case BYTES:
                return visitor.visitBytes();
            case DOUBLE:
                return visitor.visitDouble();
            case INT32:
                return visitor.visitInt32();
            case INT64:
                return visitor.visitInt64();
            case JSON:
                return visitor.visitJson();
            case STRING:
                return visitor.visitString();
            case TIMESTAMP:
                return visitor.visitTimestamp();
            case BOOL:
                return visitor.visitBool();
            case DECIMAL:
                return visitor.visitDecimal();
            // Each of the nine constants has its own case, so this branch is reached only by a
            // constant that has no case.
            default:
                throw new IllegalArgumentException();
        }

    }
}

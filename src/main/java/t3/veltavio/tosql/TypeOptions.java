/*
 * Immutable sizes read by the SqlType dialect methods; withStringLength copies the other two sizes
 * into a new instance, and DEFAULT is what SqlType.definition uses when it gets null options.
 */
package t3.veltavio.tosql;

/**
 * Sizes used when column types are written: the length of short text columns and the precision
 * and scale of decimal columns.
 */
public final class TypeOptions {

    /**
     * Length 255, precision 34, scale 10; nothing here checks ranges or that the scale stays
     * within the precision.
     */
    public static final TypeOptions DEFAULT = new TypeOptions(255, 34, 10);

    private final int stringLength;
    private final int decimalPrecision;
    private final int decimalScale;

    public TypeOptions(int stringLength, int decimalPrecision, int decimalScale) {
        this.stringLength = stringLength;
        this.decimalPrecision = decimalPrecision;
        this.decimalScale = decimalScale;
    }

    public int getStringLength() {
        return stringLength;
    }

    public int getDecimalPrecision() {
        return decimalPrecision;
    }

    public int getDecimalScale() {
        return decimalScale;
    }

    public TypeOptions withStringLength(int length) {
        return new TypeOptions(length, decimalPrecision, decimalScale);
    }
}

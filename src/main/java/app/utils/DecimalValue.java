/*
 * Wraps a Double as a BigDecimal built from the double's shortest decimal string, so 0.1 gives 0.1
 * rather than its exact binary value, and converts it to BSON Decimal128; null becomes zero.
 */
package app.utils;

import java.math.BigDecimal;

import org.bson.types.Decimal128;

/**
 * A double as the decimal number it is written as: 0.1 stays 0.1 instead of its binary expansion.
 */
public final class DecimalValue {

    private final BigDecimal value;

    public DecimalValue(Double value) {
        this.value = value == null ? BigDecimal.ZERO : BigDecimal.valueOf(value);
    }

    public BigDecimal toBigDecimal() {
        return value;
    }

    public Decimal128 toDecimal128() {
        return new Decimal128(value);
    }
}

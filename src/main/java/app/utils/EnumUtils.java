/*
 * Looks up an enum constant by position, giving empty for indexes outside 0 to length minus 1.
 */
package app.utils;

import java.util.Optional;

public final class EnumUtils {

    private EnumUtils() {
    }


    public static Optional enumAt(Class enumClass, int index) {
        Enum[] values = (Enum[]) enumClass.getEnumConstants();
        return index >= 0 && index < values.length ? Optional.of(values[index]) : Optional.empty();
    }
}

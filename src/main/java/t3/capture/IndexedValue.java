/*
 * Immutable pairing of a value with an integer index, carried in a capture request as its optional
 * array operation.
 */
package t3.capture;

public class IndexedValue {

    private final Object value;
    private final int index;

    public IndexedValue(Object value, int index) {
        this.value = value;
        this.index = index;
    }

    public Object getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }
}

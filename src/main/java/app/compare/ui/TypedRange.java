/*
 * An immutable span from a start offset to an end offset, tagged with a RangeType. The constructor
 * stores the values exactly as given, without range checks.
 */
package app.compare.ui;

public class TypedRange {

    private final RangeType type;
    private final int start;
    private final int end;

    public TypedRange(final RangeType type, final int start, final int end) {
        super();
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public RangeType getType() {
        return this.type;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

}

package t3.utils.swt;

import org.eclipse.swt.layout.GridData;

/** Fluent builder for SWT {@link GridData}. */
public final class GridDataBuilder {
    private final GridData data = new GridData();
    public static GridDataBuilder create() { return new GridDataBuilder(); }
    public static GridDataBuilder createFill() { return new GridDataBuilder(); }
    public static GridDataBuilder fillDefaults() { return new GridDataBuilder(); }
    public static GridDataBuilder swtDefaults() { return new GridDataBuilder(); }
    public static GridDataBuilder builder() { return new GridDataBuilder(); }
    public static GridDataBuilder createSpanned() { return new GridDataBuilder(); }
    public static GridDataBuilder createDefault() { return new GridDataBuilder(); }
    public static GridDataBuilder createAligned() { return new GridDataBuilder(); }
    public static GridDataBuilder fillData() { return new GridDataBuilder(); }
    public static GridDataBuilder newData() { return new GridDataBuilder(); }
    public static GridDataBuilder createFilled() { return new GridDataBuilder(); }
    public static GridDataBuilder createCentered() { return new GridDataBuilder(); }
    public static GridDataBuilder createPlain() { return new GridDataBuilder(); }
    public static GridDataBuilder createLabel() { return new GridDataBuilder(); }
    public static GridDataBuilder fixedBuilder() { return new GridDataBuilder(); }
    public static GridDataBuilder createCompact() { return new GridDataBuilder(); }
    public static GridDataBuilder fillBuilder() { return new GridDataBuilder(); }
    public static GridDataBuilder grabBuilder() { return new GridDataBuilder(); }
    public static GridDataBuilder newFillBuilder() { return new GridDataBuilder(); }
    public static GridDataBuilder newBuilder() { return new GridDataBuilder(); }
    public static GridDataBuilder fill() { return new GridDataBuilder(); }
    public static GridDataBuilder labelBuilder() { return new GridDataBuilder(); }
    public static GridDataBuilder createFixed() { return new GridDataBuilder(); }
    public static GridDataBuilder labelData() { return new GridDataBuilder(); }
    public static GridDataBuilder newGridData() { return new GridDataBuilder(); }
    public static GridDataBuilder newPlainGridData() { return new GridDataBuilder(); }
    public static GridDataBuilder defaultGrid() { return new GridDataBuilder(); }
    public static GridDataBuilder fillGrid() { return new GridDataBuilder(); }
}

/*
 * Builds SWT GridLayout objects through a fluent chain: a static starter wraps a new GridLayout in
 * a Chain, and the interface's default methods write into it through layout() and return self().
 * build or create hands back that same instance. All the starters forward to swtDefaults,
 * fillDefaults or compact, which differ only in the margins and spacing they set. Margins are kept
 * in two layers, the two-sided marginWidth and marginHeight plus the per-side marginLeft, Top,
 * Right and Bottom that GridLayout adds to them. The setters below differ in which layer they
 * write.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;

/**
 * Fluent builder for SWT {@link GridLayout}.
 * <p>
 * Three starting points: the defaults of {@code new GridLayout()} (5 pixel margins and spacing), "fill"
 * (no margins, the standard dialog spacing, like JFace's {@code GridLayoutFactory.fillDefaults()}) and
 * "compact" (no margins, no spacing). Negative values given to {@link #margins(int, int)} and
 * {@link #spacing(int, int)} keep the current value. The chain ends with {@link #build()} or, in the JFace
 * manner, {@link Chain#create()}; it is an interface so that the static {@code create()} and the terminating
 * {@code create()} of a chain can share one name.
 */
public interface GridLayoutBuilder<B extends GridLayoutBuilder<B>> {

    // region starting points: SWT defaults

    /** Starts a builder with the defaults of {@code new GridLayout()}: one column, 5 pixel margins and spacing. */
    static Chain swtDefaults() {
        // Keeps every value from the GridLayout constructor and overrides none.
        return new Chain(new GridLayout());
    }

    static Chain create() { return swtDefaults(); }

    static Chain defaults() { return swtDefaults(); }

    static Chain createDefault() { return swtDefaults(); }

    static Chain defaultBuilder() { return swtDefaults(); }

    static Chain builder() { return swtDefaults(); }

    static Chain newBuilder() { return swtDefaults(); }

    static Chain newSimpleBuilder() { return swtDefaults(); }

    static Chain newLayout() { return swtDefaults(); }

    static Chain newLayoutBuilder() { return swtDefaults(); }

    static Chain gridBuilder() { return swtDefaults(); }

    static Chain gridLayout() { return swtDefaults(); }

    static Chain createGrid() { return swtDefaults(); }

    static Chain createLayout() { return swtDefaults(); }

    static Chain createBasic() { return swtDefaults(); }

    static Chain createPlain() { return swtDefaults(); }

    static Chain createSingleColumn() { return swtDefaults(); }

    static Chain createColumns() { return swtDefaults(); }

    static Chain columnsBuilder() { return swtDefaults(); }

    static Chain columnLayout() { return swtDefaults(); }

    static Chain rowLayout() { return swtDefaults(); }

    static Chain createSpaced() { return swtDefaults(); }

    static Chain createWithSpacing() { return swtDefaults(); }

    static Chain spacingBuilder() { return swtDefaults(); }

    static Chain createWithMargins() { return swtDefaults(); }

    static Chain marginBuilder() { return swtDefaults(); }

    static Chain newGridLayout() { return swtDefaults(); }

    // endregion

    /** Starts a builder with no margins and the standard dialog spacing between cells. */
    static Chain fillDefaults() {
        // LayoutConstants gives the standard dialog spacing as a point, x between columns and y
        // between rows. margins(0, 0) zeroes only the two-sided margins; the per-side ones are
        // already 0 in a new GridLayout.
        Point spacing = LayoutConstants.getSpacing();
        return new Chain(new GridLayout()).margins(0, 0).spacing(spacing.x, spacing.y);
    }

    // region starting points: compact

    /** Starts a builder with no margins and no spacing. */
    static Chain compact() {
        // Zero margins and zero spacing, so cells touch each other and the parent's edges.
        return new Chain(new GridLayout()).margins(0, 0).spacing(0, 0);
    }

    static Chain createCompact() { return compact(); }

    static Chain builderCompact() { return compact(); }

    static Chain createTight() { return compact(); }

    static Chain emptyBuilder() { return compact(); }

    static Chain newCompactLayout() { return compact(); }

    // endregion

    /** The layout being built (the same instance is returned by {@link #build()}). */
    GridLayout layout();

    /** This builder, typed for chaining. */
    B self();

    /** Returns the built {@link GridLayout}. */
    default GridLayout build() {
        return layout();
    }

    // region columns

    /** Sets the number of columns. */
    default B numColumns(int columns) {
        // Cells are placed left to right and wrap to a new row after this many columns.
        layout().numColumns = columns;
        return self();
    }

    default B columns(int columns) { return numColumns(columns); }

    /** Sets whether all columns get the same width. */
    default B equalWidth(boolean equal) {
        layout().makeColumnsEqualWidth = equal;
        return self();
    }

    default B makeColumnsEqualWidth(boolean equal) { return equalWidth(equal); }

    default B makeColumnsEqual(boolean equal) { return equalWidth(equal); }

    default B makeEqualWidth(boolean equal) { return equalWidth(equal); }

    // endregion

    // region margins

    /** Sets the margin on the left and right, and on the top and bottom; a negative value keeps the current one. */
    default B margins(int width, int height) {
        // The check is >= 0, so 0 clears a margin and any negative number, not only -1, keeps it.
        // The per-side margins are not touched and still add to these.
        if (width >= 0) {
            layout().marginWidth = width;
        }
        if (height >= 0) {
            layout().marginHeight = height;
        }
        return self();
    }

    default B margin(int width, int height) { return margins(width, height); }

    default B marginSize(int width, int height) { return margins(width, height); }

    /** Sets the left and right margins; -1 keeps a side's current margin. */
    default B marginWidth(int left, int right) { return margins(left, -1, right, -1); }

    /** Sets the top and bottom margins; -1 keeps a side's current margin. */
    default B marginHeight(int top, int bottom) { return margins(-1, top, -1, bottom); }

    /**
     * Sets each side's whole margin (left, top, right, bottom); -1 keeps that side's current margin. The
     * two-sided margins become 0 and each side's margin is held in marginLeft/Top/Right/Bottom.
     */
    default B margins(int left, int top, int right, int bottom) {
        GridLayout layout = layout();
        // Reads each side's total before the two-sided margins are zeroed, since a kept side must
        // show the same distance afterwards. From swtDefaults, margins(-1, 10, 2, -1) gives left
        // and bottom 5 + 0 = 5, top 10, right 2, and marginWidth and marginHeight 0.
        int keptLeft = layout.marginWidth + layout.marginLeft;
        int keptRight = layout.marginWidth + layout.marginRight;
        int keptTop = layout.marginHeight + layout.marginTop;
        int keptBottom = layout.marginHeight + layout.marginBottom;
        // Zeroed so the per-side fields alone hold each total; otherwise each value given would
        // get the old two-sided margin added on top.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        // Here only exactly -1 means keep; any other value, negative included, is stored as given.
        layout.marginLeft = left == -1 ? keptLeft : left;
        layout.marginTop = top == -1 ? keptTop : top;
        layout.marginRight = right == -1 ? keptRight : right;
        layout.marginBottom = bottom == -1 ? keptBottom : bottom;
        return self();
    }

    /** Sets the extra margins per side (left, top, right, bottom), added to the two-sided margins. */
    default B padding(int left, int top, int right, int bottom) {
        GridLayout layout = layout();
        // Overwrites the per-side margins and leaves the two-sided ones, so from swtDefaults,
        // padding(3, 0, 0, 0) gives a left total of 5 + 3 = 8.
        layout.marginLeft = left;
        layout.marginTop = top;
        layout.marginRight = right;
        layout.marginBottom = bottom;
        return self();
    }

    default B insets(int left, int top, int right, int bottom) { return padding(left, top, right, bottom); }

    default B region(int left, int top, int right, int bottom) { return padding(left, top, right, bottom); }

    /** Sets the extra margins in JFace's order: left, right, top, bottom. */
    default B extendedMargins(int left, int right, int top, int bottom) {
        // Reorders JFace's left, right, top, bottom into padding's left, top, right, bottom.
        return padding(left, top, right, bottom);
    }

    /** Sets the extra margin on the left. */
    default B indent(int left) {
        // Only the left per-side margin changes; the whole left margin is marginWidth plus this
        // value.
        layout().marginLeft = left;
        return self();
    }

    /**
     * The two-argument form writes the two-sided margins through margins(width, height), not the
     * per-side ones, with the same keep-on-negative rule.
     */
    default B padding(int width, int height) { return margins(width, height); }

    // endregion

    // region spacing

    /** Sets the gap between columns and between rows; a negative value keeps the current one. */
    default B spacing(int horizontal, int vertical) {
        // A negative value keeps the current gap, which is why horizontalSpacing and
        // verticalSpacing pass -1 for the other direction.
        if (horizontal >= 0) {
            layout().horizontalSpacing = horizontal;
        }
        if (vertical >= 0) {
            layout().verticalSpacing = vertical;
        }
        return self();
    }

    default B cellSpacing(int horizontal, int vertical) { return spacing(horizontal, vertical); }

    /** The smallest gap between cells, i.e. the spacing. */
    default B minimumSize(int horizontal, int vertical) { return spacing(horizontal, vertical); }

    /** The size of the gap between cells, i.e. the spacing. */
    default B size(int horizontal, int vertical) { return spacing(horizontal, vertical); }

    default B horizontalSpacing(int horizontal) { return spacing(horizontal, -1); }

    default B verticalSpacing(int vertical) { return spacing(-1, vertical); }

    // endregion

    /** The builder's implementation; its {@link #create()} ends a chain. */
    final class Chain implements GridLayoutBuilder<Chain> {
        /**
         * The layout this chain writes into, fixed when a starter creates the chain.
         */
        private final GridLayout layout;

        /**
         * Private, so only the static starters create chains.
         */
        private Chain(GridLayout layout) {
            this.layout = layout;
        }

        @Override
        public GridLayout layout() {
            return layout;
        }

        @Override
        public Chain self() {
            return this;
        }

        /** Returns the built {@link GridLayout}, like {@link #build()}. */
        public GridLayout create() {
            return build();
        }
    }
}

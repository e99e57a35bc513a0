/*
 * Builds SWT GridData through a fluent chain. A static starter creates a Chain holding one
 * GridData with preset alignments, and the interface's default methods write into that instance
 * through data() and return self() so calls can be chained. The many starters only forward to
 * fillDefaults, swtDefaults or createCentered. Every setter writes straight into the same object,
 * and build or create hands back that object itself. Later calls therefore overwrite earlier ones,
 * and calling a setter after the data was given to a control changes that control's data too.
 */
package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;

/**
 * Fluent builder for SWT {@link GridData}.
 * <p>
 * Two families of starting points: the "fill" ones (both alignments {@link SWT#FILL}, like JFace's
 * {@code GridDataFactory.fillDefaults()}) and the "swt" ones (the defaults of {@code new GridData()}:
 * {@link SWT#BEGINNING}, {@link SWT#CENTER}). The chain ends with {@link #build()} or, in the JFace manner,
 * {@link Chain#create()}. It is an interface so that the static {@code create()} and the terminating
 * {@code create()} of a chain can share one name.
 */
public interface GridDataBuilder<B extends GridDataBuilder<B>> {

    // region starting points: fill alignment

    /** Starts a builder with fill alignment in both directions and no grab. */
    static Chain fillDefaults() {
        // FILL in both directions with no grab: the control fills its cell, but the cell takes no
        // extra space until grab is called.
        return new Chain(SWT.FILL, SWT.FILL);
    }

    static Chain create() { return fillDefaults(); }

    static Chain builder() { return fillDefaults(); }

    static Chain createFill() { return fillDefaults(); }

    static Chain createFilled() { return fillDefaults(); }

    static Chain fill() { return fillDefaults(); }

    static Chain fillData() { return fillDefaults(); }

    static Chain fillGrid() { return fillDefaults(); }

    static Chain fillBuilder() { return fillDefaults(); }

    static Chain newFillBuilder() { return fillDefaults(); }

    static Chain grabBuilder() { return fillDefaults(); }

    static Chain newData() { return fillDefaults(); }

    static Chain newBuilder() { return fillDefaults(); }

    static Chain newGridData() { return fillDefaults(); }

    static Chain createGrid() { return fillDefaults(); }

    static Chain createSpanned() { return fillDefaults(); }

    static Chain createAligned() { return fillDefaults(); }

    static Chain createCompact() { return fillDefaults(); }

    // endregion

    // region starting points: SWT defaults

    /** Starts a builder with the defaults of {@code new GridData()}: beginning / center, no grab. */
    static Chain swtDefaults() {
        // These are the values a fresh GridData already holds, so only the alignments differ from
        // fillDefaults.
        return new Chain(SWT.BEGINNING, SWT.CENTER);
    }

    static Chain createDefault() { return swtDefaults(); }

    static Chain defaultGrid() { return swtDefaults(); }

    static Chain createPlain() { return swtDefaults(); }

    static Chain newPlainGridData() { return swtDefaults(); }

    static Chain createFixed() { return swtDefaults(); }

    static Chain fixedBuilder() { return swtDefaults(); }

    static Chain createLabel() { return swtDefaults(); }

    static Chain labelBuilder() { return swtDefaults(); }

    static Chain labelData() { return swtDefaults(); }

    /** Starts a builder that centers the control in its cell. */
    static Chain createCentered() {
        return new Chain(SWT.CENTER, SWT.CENTER);
    }

    // endregion

    /** The layout data being built (the same instance is returned by {@link #build()}). */
    GridData data();

    /** This builder, typed for chaining. */
    B self();

    /** Returns the built {@link GridData}. */
    default GridData build() {
        return data();
    }

    // region alignment and grab

    /** Sets the horizontal and vertical alignment (SWT.BEGINNING, CENTER, END, FILL...). */
    default B align(int horizontal, int vertical) {
        // Writes straight into the shared GridData; any SWT alignment constant is stored as given,
        // with no check.
        data().horizontalAlignment = horizontal;
        data().verticalAlignment = vertical;
        return self();
    }

    default B alignment(int horizontal, int vertical) { return align(horizontal, vertical); }

    default B style(int horizontal, int vertical) { return align(horizontal, vertical); }

    /** Sets whether the cell takes the excess horizontal / vertical space of the parent. */
    default B grab(boolean horizontal, boolean vertical) {
        data().grabExcessHorizontalSpace = horizontal;
        data().grabExcessVerticalSpace = vertical;
        return self();
    }

    default B grabExcess(boolean horizontal, boolean vertical) { return grab(horizontal, vertical); }

    default B withGrab(boolean horizontal, boolean vertical) { return grab(horizontal, vertical); }

    /** Grabs the excess space and fills it in each direction that is {@code true}. */
    default B fill(boolean horizontal, boolean vertical) {
        // grab also clears the grab in a direction passed false, so fill(true, false) turns
        // vertical grab off even if it was set before. Alignment changes only for true directions:
        // after swtDefaults, fill(true, false) makes the horizontal alignment FILL and leaves the
        // vertical one CENTER.
        grab(horizontal, vertical);
        if (horizontal) {
            data().horizontalAlignment = SWT.FILL;
        }
        if (vertical) {
            data().verticalAlignment = SWT.FILL;
        }
        return self();
    }

    // endregion

    // region span, size, indent

    /** Sets the number of columns and rows the control spans. */
    default B span(int horizontal, int vertical) {
        data().horizontalSpan = horizontal;
        data().verticalSpan = vertical;
        return self();
    }

    /** Sets the preferred width and height; {@link SWT#DEFAULT} (-1) keeps the computed size. */
    default B hint(int width, int height) {
        // Both hints are replaced together, so to change only one, pass SWT.DEFAULT or the current
        // value for the other.
        data().widthHint = width;
        data().heightHint = height;
        return self();
    }

    /**
     * Uses the point's x as the width and its y as the height.
     */
    default B hint(Point size) { return hint(size.x, size.y); }

    default B size(int width, int height) { return hint(width, height); }

    default B sizeHint(int width, int height) { return hint(width, height); }

    /**
     * Sets both the width and the height hint, the same as hint(width, height).
     */
    default B widthHint(int width, int height) { return hint(width, height); }

    /** Sets the minimum width and height. */
    default B minSize(int width, int height) {
        data().minimumWidth = width;
        data().minimumHeight = height;
        return self();
    }

    default B minimumSize(int width, int height) { return minSize(width, height); }

    /** Caps the preferred size: hints larger than the maximum, or unset, become the maximum. */
    default B maxSize(Point max) {
        GridData data = data();
        // A negative maximum leaves that hint untouched. An unset hint (SWT.DEFAULT) takes the
        // maximum; otherwise the smaller value wins. With max.x 200, a hint of -1 or 300 becomes
        // 200 and a hint of 150 stays 150.
        if (max.x >= 0) {
            data.widthHint = data.widthHint == SWT.DEFAULT ? max.x : Math.min(data.widthHint, max.x);
        }
        if (max.y >= 0) {
            data.heightHint = data.heightHint == SWT.DEFAULT ? max.y : Math.min(data.heightHint, max.y);
        }
        return self();
    }

    /** Sets the horizontal and vertical indent of the control within its cell. */
    default B indent(int horizontal, int vertical) {
        data().horizontalIndent = horizontal;
        data().verticalIndent = vertical;
        return self();
    }

    default B padding(int horizontal, int vertical) { return indent(horizontal, vertical); }

    default B withSpacing(int horizontal, int vertical) { return indent(horizontal, vertical); }

    /** Excludes the control from the layout (it takes no cell and is not sized). */
    default B exclude(boolean exclude) {
        data().exclude = exclude;
        return self();
    }

    // endregion

    /** The builder's implementation; its {@link #create()} ends a chain. */
    final class Chain implements GridDataBuilder<Chain> {
        /**
         * Created with each chain and returned as is by data(), build() and create().
         */
        private final GridData data = new GridData();

        /**
         * Private, so only the static starters create chains; they pass the two alignments as SWT
         * constants.
         */
        private Chain(int horizontalAlignment, int verticalAlignment) {
            data.horizontalAlignment = horizontalAlignment;
            data.verticalAlignment = verticalAlignment;
        }

        @Override
        public GridData data() {
            return data;
        }

        @Override
        public Chain self() {
            return this;
        }

        /** Returns the built {@link GridData}, like {@link #build()}. */
        public GridData create() {
            return build();
        }
    }
}

/*
 * Checks GridDataBuilder and GridLayoutBuilder. fillDefaults starts with FILL both ways, while
 * swtDefaults keeps SWT's BEGINNING with no grab. Chained calls set grab, span and hints, and a
 * negative margin leaves that margin at its current value.
 */
package t3.utils.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.junit.jupiter.api.Test;

/** The layout rules that every panel rests on: fill versus SWT defaults, and kept values on negative margins. */
class LayoutBuildersTest {

    @Test
    void gridDataStartingPointsAndChain() {
        // grab takes horizontal then vertical, span takes columns then rows, and hint(120,
        // SWT.DEFAULT) leaves the height to be computed.
        GridData fill = GridDataBuilder.fillDefaults().grab(true, false).span(2, 1).hint(120, SWT.DEFAULT).create();
        assertEquals(SWT.FILL, fill.horizontalAlignment);
        assertEquals(SWT.FILL, fill.verticalAlignment);
        assertTrue(fill.grabExcessHorizontalSpace);
        assertFalse(fill.grabExcessVerticalSpace);
        assertEquals(2, fill.horizontalSpan);
        assertEquals(120, fill.widthHint);
        assertEquals(SWT.DEFAULT, fill.heightHint);

        GridData plain = GridDataBuilder.swtDefaults().build();
        assertEquals(SWT.BEGINNING, plain.horizontalAlignment);
        assertFalse(plain.grabExcessHorizontalSpace);
    }

    @Test
    void gridLayoutNegativeMarginKeepsCurrentValue() {
        // margins(0, -1) sets the width margin to 0, while the -1 leaves the height margin as a
        // new GridLayout has it.
        GridLayout layout = GridLayoutBuilder.swtDefaults().numColumns(3).margins(0, -1).build();
        assertEquals(3, layout.numColumns);
        assertEquals(0, layout.marginWidth);
        // Compared with a fresh GridLayout rather than a literal, so the test follows SWT's own
        // default.
        assertEquals(new GridLayout().marginHeight, layout.marginHeight);
    }
}

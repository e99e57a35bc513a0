/*
 * Each constant stores the square edge length that SpinnerFactory hands to ProgressSpinner; e.g.
 * Spinner24x24 gives 24.
 */
package app.utils.gui;

/** Sizes of the busy spinner, in pixels. */
public enum SpinnerStyle {
    Spinner16x16(16),
    Spinner24x24(24),
    Spinner64x64(64);

    private final int size;

    SpinnerStyle(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}

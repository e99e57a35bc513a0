/*
 * Converts a SpinnerStyle to its pixel size through getSize and passes the style bits unchanged to
 * ProgressSpinner, which adds double buffering itself; createSpinner only delegates to create.
 */
package app.utils.gui;

import org.eclipse.swt.widgets.Composite;

/** Builds busy spinners ({@link ProgressSpinner}) of a standard size. */
public final class SpinnerFactory {
    private SpinnerFactory() {
    }

    /** A stopped spinner of the given size; call start() to animate it. */
    public static ProgressSpinner create(Composite parent, int style, SpinnerStyle size) {
        return new ProgressSpinner(parent, style, size.getSize());
    }

    /** Same as {@link #create(Composite, int, SpinnerStyle)}. */
    public static ProgressSpinner createSpinner(Composite parent, int style, SpinnerStyle size) {
        return create(parent, style, size);
    }
}

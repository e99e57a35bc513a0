/*
 * Lets the code that owns the view ask whether the visual builder is open and toggle it.
 */
package t3.eldanex.gui.builder;

/**
 * A view that can show the visual query builder beside its results and reports whether it is
 * open.
 */
public interface VisualBuilderHost {

    boolean isVisualQueryBuilderOpen();

    /** Shows the builder when hidden and hides it when shown. */
    void refreshQueryBuilderLayout();
}

/*
 * Wraps one Executable in a final package-visible field, so a toolbar's Execute listener can call
 * execute() on whatever widget the host was built with.
 */
package app.eldanex.gui;

/**
 * Holds what a toolbar's Execute button runs (a query editor, a script); the button runs the
 * widget's execute() (see {@link ExecuteSelectionListener}).
 */
class ToolbarHost {

    /** Something a toolbar can run. */
    @FunctionalInterface
    interface Executable {
        void execute();
    }

    final Executable widget;

    ToolbarHost(Executable widget) {
        this.widget = widget;
    }
}

/*
 * Groups three document-stepping menu items so they travel as one value; the references are final
 * and only read back through getters.
 */
package app.eldanex.gui;

import app.utils.gui.AcceleratorWidget;

/** The View menu's entries that move through a document: into a column, into a cell, and out. */
final class StepMenuItems {

    private final AcceleratorWidget stepIntoColumnItem;
    private final AcceleratorWidget stepIntoCellItem;
    private final AcceleratorWidget stepOutItem;

    /**
     * The arguments come in the order column, cell, out; all three have the same type, so swapping
     * two would wire a getter to the wrong entry without a compile error.
     */
    StepMenuItems(AcceleratorWidget stepIntoColumnItem, AcceleratorWidget stepIntoCellItem, AcceleratorWidget stepOutItem) {
        this.stepIntoColumnItem = stepIntoColumnItem;
        this.stepIntoCellItem = stepIntoCellItem;
        this.stepOutItem = stepOutItem;
    }

    AcceleratorWidget getStepIntoColumnItem() {
        return stepIntoColumnItem;
    }

    AcceleratorWidget getStepIntoCellItem() {
        return stepIntoCellItem;
    }

    AcceleratorWidget getStepOutItem() {
        return stepOutItem;
    }
}

package app.eldanex.gui;

import app.utils.gui.AcceleratorWidget;

/**
 * The Collection menu's entries for looking at a collection (profiler, statistics, masking,
 * schema, reschema, compare); any of them is null when its feature is not licensed.
 */
record ViewMenuItems(AcceleratorWidget logQueryProfilerItem, AcceleratorWidget collectionInfo,
        AcceleratorWidget maskCollection, AcceleratorWidget createDiagram, AcceleratorWidget reschema,
        AcceleratorWidget compare) {
}

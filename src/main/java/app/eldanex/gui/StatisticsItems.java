/*
 * Holds the three statistics menu items handed in at construction, fixed for the object's life, so
 * the menu code can reach them together through plain getters.
 */
package app.eldanex.gui;

import app.utils.gui.AcceleratorWidget;

/** The statistics entries of the database menu, enabled together when the menu opens. */
final class StatisticsItems {

    private final AcceleratorWidget dbStatsItem;
    private final AcceleratorWidget profilerItem;
    private final AcceleratorWidget collStatsItem;

    /**
     * Takes the widgets as given; nothing here creates them or checks them for null.
     */
    StatisticsItems(AcceleratorWidget dbStatsItem, AcceleratorWidget profilerItem, AcceleratorWidget collStatsItem) {
        this.dbStatsItem = dbStatsItem;
        this.profilerItem = profilerItem;
        this.collStatsItem = collStatsItem;
    }

    AcceleratorWidget getDbStatsItem() {
        return dbStatsItem;
    }

    AcceleratorWidget getProfilerItem() {
        return profilerItem;
    }

    AcceleratorWidget getCollStatsItem() {
        return collStatsItem;
    }
}

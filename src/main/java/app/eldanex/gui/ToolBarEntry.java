/*
 * Immutable value holding one global toolbar button's tool id, required feature, icon and click
 * action; ToolEntryListener reads it on each click to decide whether to prompt for the feature and
 * what to run.
 */
package app.eldanex.gui;

import app.utils.Feature;
import app.utils.ToolId;
import t3.utils.gui.icons.IconKey;

/**
 * One button of the global toolbar: which tool it is, the licensed feature it needs (null when
 * every edition has it), its icon and what a click does (null for drop-down items with their own
 * listener).
 */
class ToolBarEntry {

    private final ToolId tool;
    private final Feature appFeature;
    private final IconKey icon;
    private final Runnable action;

    ToolBarEntry(ToolId tool, Feature appFeature, IconKey icon, Runnable action) {
        this.tool = tool;
        this.appFeature = appFeature;
        this.icon = icon;
        this.action = action;
    }

    ToolId getTool() {
        return tool;
    }

    Feature getAppFeature() {
        return appFeature;
    }

    IconKey getIcon() {
        return icon;
    }

    Runnable getAction() {
        return action;
    }
}

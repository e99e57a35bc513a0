/*
 * Routes a system collection opened from the tree by its exact name. system.users goes through the
 * window's editor panel and system.profile opens the query profiler. Any other name opens as an
 * ordinary collection tab.
 */
package app.eldanex.gui;

import t3.utils.model.SpecialNode;
import t3.utils.nodes.DocumentLocation;

/**
 * Opens a MongoDB system collection from the tree with the tool that fits it: system.users in user
 * management, system.profile in the query profiler, anything else (system.js, system.views...) as
 * a collection.
 */
final class SpecialNodeHandler {

    private SpecialNodeHandler() {
    }

    static void handle(AppWindow appWindow, SpecialNode node) {
        String name = node.getName();
        if ("system.users".equals(name)) {
            appWindow.getEditorPanel();
        } else if ("system.profile".equals(name)) {
            appWindow.openQueryProfiler();
        } else if (node.getConnection() != null) {
            appWindow.openTab(new DocumentLocation(node.getConnection(), node.getDatabaseName(), name, null));
        }
    }
}

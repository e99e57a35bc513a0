/*
 * Static dispatch from a special tree node to a dedicated tool, keyed on the node's exact name and
 * gated by AppRuntime.canUseFeature. openNode handles system.users and system.roles, and
 * openAlternate handles system.profile. A false result means the node was not handled.
 */
package app.eldanex.gui;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.model.SpecialNode;

/**
 * Opening the special collections of a database in the tool made for them: the users and roles
 * collections open user and role management, the profiler's collection opens the Query Profiler.
 */
final class NodeOpener {

    private NodeOpener() {
    }

    /** Opens the node in its tool; false when the node has none. */
    static boolean openNode(AppWindow appWindow, SpecialNode node) {
        String name = node.getName();
        // The name match is exact and case-sensitive; a matching node whose feature is unavailable
        // also yields false.
        if ("system.users".equals(name) && AppRuntime.canUseFeature(Feature.USERS_TAB)) {
            appWindow.getEditorPanel();
            return true;
        }
        if ("system.roles".equals(name) && AppRuntime.canUseFeature(Feature.ROLES_TAB)) {
            appWindow.getResultPanel();
            return true;
        }
        return false;
    }

    /** The other tool of a special node, when the first one does not apply. */
    static boolean openAlternate(AppWindow appWindow, SpecialNode node) {
        if ("system.profile".equals(node.getName()) && AppRuntime.canUseFeature(Feature.QUERY_PROFILER)) {
            return appWindow.openQueryProfiler() != null;
        }
        return false;
    }
}

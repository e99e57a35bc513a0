package app.eldanex.gui;

/**
 * Implemented by overview tabs (a server or database at a glance); the main window sets up its
 * menus for them (see WindowHelper.configureForOverviewTab).
 */
public interface OverviewTab {
}

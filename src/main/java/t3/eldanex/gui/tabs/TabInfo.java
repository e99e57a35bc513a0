/*
 * Declares the namespace and marker colour that the main window reads from a tab bound to a
 * collection.
 */
package t3.eldanex.gui.tabs;

import org.eclipse.swt.graphics.Color;

/**
 * What the main window shows about a tab bound to a collection: its namespace and the colour it is
 * marked with.
 */
public interface TabInfo {

    String getDatabaseName();

    String getCollectionName();

    /** The colour of the tab's connection or collection; null for none. */
    Color getColor();
}

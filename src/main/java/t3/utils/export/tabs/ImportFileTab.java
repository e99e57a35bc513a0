package t3.utils.export.tabs;

/**
 * Implemented by import tabs that read a file (JSON, CSV, BSON...); the main window looks for
 * them to tell whether an import is open.
 */
public interface ImportFileTab {
}

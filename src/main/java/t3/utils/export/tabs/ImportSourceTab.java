package t3.utils.export.tabs;

/**
 * Implemented by import tabs that read another database (SQL, another collection); the main
 * window looks for them to tell whether an import is open.
 */
public interface ImportSourceTab {
}

/*
 * Both methods default to false, so a tab content that implements this without overriding them
 * leaves tab switching entirely to the main tabs.
 */
package app.utils.gui;

/**
 * A tab content with tabs of its own (results, query code, explain...). The View menu's next and
 * previous tab commands go to it first; it answers whether it switched, else the main tabs switch.
 */
public interface ToolbarWidget {

    /** Selects the previous inner tab; false when it has none to switch to. */
    default boolean selectPreviousTab() {
        return false;
    }

    /** Selects the next inner tab; false when it has none to switch to. */
    default boolean selectNextTab() {
        return false;
    }
}

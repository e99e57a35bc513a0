package t3.eldanex.gui.bookmark;

/**
 * Defines a component whose state can be explicitly refreshed.
 */
public interface Refreshable {

    /**
     * Refreshes this component.
     */
    void refresh();
}

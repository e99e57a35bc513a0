/*
 * Holds only its label text, which toString returns so that the tree shows it unchanged.
 */
package t3.utils.model;

/**
 * A tree entry that is only a label (e.g. "No collections"); opening it does the default open action
 * of the tab.
 */
public class PlainNode {

    private final String text;

    public PlainNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}

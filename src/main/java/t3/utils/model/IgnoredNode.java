/*
 * Carries only a display text, which toString returns so that the tree label shows it as is.
 */
package t3.utils.model;

/**
 * A tree entry that opening leaves alone, such as the "Loading..." placeholder shown while a node's
 * children are read from the server.
 */
public class IgnoredNode {

    private final String text;

    public IgnoredNode(String text) {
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

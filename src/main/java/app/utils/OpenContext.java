/*
 * Carries the name of where an open request came from, fixed at construction; getSource and
 * toString both return it unchanged, so it prints as that name.
 */
package app.utils;

/**
 * Where a request to open tree items comes from (e.g. "tree" for a double-click or Enter, "shellMenu"
 * for the main menu); the opened tabs report it as their source.
 */
public final class OpenContext {

    private final String source;

    public OpenContext(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        return source;
    }
}

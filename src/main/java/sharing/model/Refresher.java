/*
 * One-method callback, so a lambda or method reference can serve.
 */
package sharing.model;

/**
 * Something that reloads what it shows when shared data changed.
 */
@FunctionalInterface
public interface Refresher {

    void refresh();
}

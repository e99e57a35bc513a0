/*
 * A single-method callback, usable as a lambda, that receives the edited element.
 */
package t3.utils.viewers;

/**
 * Shows again an element whose value was edited.
 */
@FunctionalInterface
public interface ValueUpdater {

    void update(Object element);
}

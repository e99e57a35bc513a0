/*
 * A functional interface that takes three typed values and returns nothing, for callers that need
 * one argument more than a BiConsumer.
 */
package app.utils;

/**
 * A callback given three values, e.g. the items done so far, the item that failed and the cause.
 */
@FunctionalInterface
public interface RoleCallback<A, B, C> {

    void accept(A first, B second, C third);
}

/*
 * Two independent queries, so a tab may support paste without copy or the other way round.
 */
package app.utils;

/**
 * A tab that tells the main tool bar whether its Copy and Paste buttons apply to it.
 */
public interface Toolbar {

    boolean supportsCopy();

    boolean supportsPaste();
}

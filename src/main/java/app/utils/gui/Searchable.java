/*
 * Has a single abstract method, so a lambda or method reference that takes SearchOptions can
 * implement it.
 */
package app.utils.gui;

import app.utils.SearchOptions;

/**
 * A tab that reports its unsaved work: search adds the tab to the given summary (dirty flag,
 * count and the first tab's name) when it holds changes that weren't saved.
 */
public interface Searchable {

    void search(SearchOptions options);
}

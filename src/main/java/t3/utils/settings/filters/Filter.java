/*
 * Single-method hook run for a registered view filter; apply takes no arguments and returns
 * nothing.
 */
package t3.utils.settings.filters;

/**
 * A view filter registered with the application settings; applying it refreshes what it filters.
 */
@FunctionalInterface
public interface Filter {

    void apply();
}

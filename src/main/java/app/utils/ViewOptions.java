package app.utils;

/**
 * Options a view or tab is opened with; the views given none use their defaults.
 */
public class ViewOptions {
}

package app.utils;

/** TODO */
public class QueryFormatter {
}

package app.utils;

/** TODO */
public class OpenContext {
}

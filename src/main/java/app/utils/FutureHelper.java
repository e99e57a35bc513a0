package app.utils;

/** TODO */
public class FutureHelper {
}

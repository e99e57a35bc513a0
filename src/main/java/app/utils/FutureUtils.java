package app.utils;

/** TODO */
public class FutureUtils {
}

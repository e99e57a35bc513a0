package app.utils;

/** TODO */
public class TextUtils {
}

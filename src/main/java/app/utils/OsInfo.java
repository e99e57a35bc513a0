/*
 * Answers simple operating system checks by substring tests on the os.name property, which is
 * lowercased once when the class loads.
 */
package app.utils;

import java.util.Locale;

/**
 * The operating system the application runs on, read from the os.name system property.
 */
public final class OsInfo {

    /**
     * A missing property becomes the empty string, so every check then returns false; Locale.ROOT
     * makes the lowercasing independent of the user's locale.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OsInfo() {
    }

    public static boolean isLinux() {
        return OS_NAME.contains("linux");
    }

    public static boolean isMac() {
        return OS_NAME.contains("mac") || OS_NAME.contains("darwin");
    }
}

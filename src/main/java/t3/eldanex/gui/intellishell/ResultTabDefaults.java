/*
 * Non-instantiable holder of the default result tab limit; getDefaultMaxResultTabs exposes the
 * package-private constant outside the package.
 */
package t3.eldanex.gui.intellishell;

/**
 * Defaults of the result tabs IntelliShell opens for the statements it runs.
 */
public final class ResultTabDefaults {

    /** How many result tabs IntelliShell keeps open when their number is limited. */
    static final int DEFAULT_MAX_RESULT_TABS = 10;

    private ResultTabDefaults() {
    }

    public static int getDefaultMaxResultTabs() {
        return DEFAULT_MAX_RESULT_TABS;
    }
}

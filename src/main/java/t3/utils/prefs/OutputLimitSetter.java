/*
 * Lets a settings page hand a new line limit to an output view without depending on the view's
 * type; any lambda taking an int fits.
 */
package t3.utils.prefs;

/**
 * Takes a new limit of the lines an output view keeps.
 */
@FunctionalInterface
public interface OutputLimitSetter {
    void setLimit(int limit);
}

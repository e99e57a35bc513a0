package app.utils.document;

/**
 * things that have a human readable display string
 *
 */
@FunctionalInterface
public interface DisplayNamed {
    /**
     * Has a single method, so a lambda can supply the display string.
     */
    public String getHumanReadableDisplayString();
}

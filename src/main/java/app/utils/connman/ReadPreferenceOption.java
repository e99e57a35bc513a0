/*
 * Lists the read preference choices, each carrying the display text that toString returns, so a
 * combo or viewer shows the readable label rather than the constant name.
 */
package app.utils.connman;

/**
 * The read preference of a replica set, sharded or DNS seedlist connection; DEFAULT leaves it to
 * the driver (primary).
 */
public enum ReadPreferenceOption {
    DEFAULT("Default"),
    PRIMARY("Primary"),
    PRIMARY_PREFERRED("Primary Preferred"),
    SECONDARY("Secondary"),
    SECONDARY_PREFERRED("Secondary Preferred"),
    NEAREST("Nearest");

    private final String label;

    ReadPreferenceOption(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}

package t3.utils.export.importer;

/**
 * Role of a connection in import (source or target).
 */
public enum ConnectionRole {
    SOURCE("Source"),
    TARGET("Target");

    /**
     * Display text for the role, e.g. SOURCE gives "Source".
     */
    public final String string;

    ConnectionRole(String string) {
        this.string = string;
    }
}

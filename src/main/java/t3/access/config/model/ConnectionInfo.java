/*
 * Holds the id, name, read-only and enabled values of one granted connection, set through the
 * constructor or left at the no-arg defaults.
 */
package t3.access.config.model;

/**
 * A connection an Access Manager account grants: its id (a UUID string), name and whether the user
 * may only read through it or may use it at all. Read from the Access Manager's JSON.
 */
public class ConnectionInfo {

    private String id;
    private String name;
    private boolean readOnly;
    /**
     * Starts true, so an instance whose enabled value is never assigned counts as usable.
     */
    private boolean enabled = true;

    public ConnectionInfo() {
    }

    public ConnectionInfo(String id, String name, boolean readOnly, boolean enabled) {
        this.id = id;
        this.name = name;
        this.readOnly = readOnly;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

/*
 * Holds an immutable snapshot of one managed connection's id, name, label and read-only and
 * enabled flags, filled from a ConnectionBuilder that the static builder() hands out.
 */
package t3.access;

/**
 * What Access Manager says about one managed connection: its id, name, the account id it belongs to
 * (the label), and whether it is read-only and enabled. Built with {@link ConnectionBuilder}.
 */
public final class ConnectionDescriptor {

    private final String name;
    private final String label;
    private final boolean readOnly;
    private final boolean enabled;
    private final String id;

    /**
     * Copies each builder field once, so changing the builder after construction leaves this
     * descriptor as it was.
     */
    ConnectionDescriptor(ConnectionBuilder builder) {
        this.name = builder.name;
        this.label = builder.label;
        this.readOnly = builder.readOnly;
        this.enabled = builder.enabled;
        this.id = builder.id;
    }

    public static ConnectionBuilder builder() {
        return new ConnectionBuilder();
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getId() {
        return id;
    }
}

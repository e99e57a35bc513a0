/*
 * Holds a server offered as an import source. toString returns the name, so lists show the name
 * and not the address.
 */
package t3.utils.export;

/**
 * A server offered as an import source: its name and address.
 */
public class ServerEntry {

    public final String name;
    public final String address;

    public ServerEntry(String name, String address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public String toString() {
        return name;
    }
}

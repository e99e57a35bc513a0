/*
 * Maps names to text values; read answers null instead of throwing, while write and delete may
 * report failure with IOException.
 */
package t3.common.license.store;

import java.io.IOException;

/**
 * A place where licence data is kept on this machine, as named text values.
 */
public interface LicenseStore {

    /**
     * The stored value, or null when nothing is stored under the name (or it can't be read).
     */
    String read(String name);

    void write(String name, String value) throws IOException;

    void delete(String name) throws IOException;
}

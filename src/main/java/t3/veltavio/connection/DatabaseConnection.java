/*
 * Holds one connection entry or folder as a plain bean, placed in a tree through its parent id,
 * with the repository folder attached at run time. Equality and hash code use the id alone, so
 * entries are matched in sets and maps by id whatever their name or URI; two entries with a null
 * id count as equal.
 */
package t3.veltavio.connection;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

import app.utils.connman.SettingsItem;
import t3.sharing.ShareableResource;

/**
 * A connection (or connection folder) kept as a file in a Git repository: its name, its
 * connection string and the folder it lies in.
 */
public class DatabaseConnection implements SettingsItem, ShareableResource {

    private UUID id;
    private UUID parentId;
    private String name;
    private String uri;
    private boolean folder;
    /**
     * Transient, so it is left out of the serialized form and stays null after reading until
     * setRepository is called.
     */
    private transient File repository;

    public DatabaseConnection() {
    }

    public DatabaseConnection(UUID id, UUID parentId, String name, String uri, boolean folder, File repository) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.uri = uri;
        this.folder = folder;
        this.repository = repository;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public UUID getParentId() {
        return parentId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The connection string (mongodb://...). */
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    /** The work tree of the repository holding the connection. */
    public File getRepository() {
        return repository;
    }

    public void setRepository(File repository) {
        this.repository = repository;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseConnection other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Only the name, so the entry appears as its name wherever it is shown as text.
        return name;
    }
}

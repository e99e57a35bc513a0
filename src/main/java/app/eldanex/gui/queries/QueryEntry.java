/*
 * Holds the shared identity and timestamps of query-manager entries. Each instance gets a random
 * UUID when created, and created and modified start equal. Subclasses pass in the name and
 * creation time, the setters let stored values be restored, and updateModified stamps the current
 * time.
 */
package app.eldanex.gui.queries;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Base of every entry the query manager keeps (saved query, folder, history item): its id, name
 * and creation and modification times. Two entries are equal when all their stored fields are.
 */
public abstract class QueryEntry {

    private UUID id = UUID.randomUUID();
    private String name;
    private Instant created;
    private Instant modified;

    protected QueryEntry(String name, Instant created) {
        this.name = name;
        // A null creation time means now, and modified gets the same instant, so a new entry
        // starts out unmodified.
        this.created = created == null ? Instant.now() : created;
        this.modified = this.created;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public Instant getModified() {
        return modified;
    }

    public void setModified(Instant modified) {
        this.modified = modified;
    }

    /** Marks the entry as changed now. */
    public void updateModified() {
        this.modified = Instant.now();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Entries of different concrete classes are never equal, even when they share an id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QueryEntry that = (QueryEntry) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(created, that.created) && Objects.equals(modified, that.modified);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which keeps equal entries' hashes equal because equals also compares
        // the id; entries that share an id but differ in name or times share a hash yet are
        // unequal.
        return Objects.hash(id);
    }
}

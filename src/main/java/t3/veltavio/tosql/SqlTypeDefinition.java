/*
 * Immutable holder of one dialect's column type text, equal and hashed by that text, so two kinds
 * written the same way compare equal.
 */
package t3.veltavio.tosql;

import java.util.Objects;

/**
 * A column type as a dialect writes it in CREATE TABLE, e.g. "VARCHAR(255)" or "BIGINT".
 */
public final class SqlTypeDefinition {

    private final String name;

    public SqlTypeDefinition(String name) {
        // A null name throws NullPointerException here, so equals and hashCode can rely on name
        // being set.
        this.name = Objects.requireNonNull(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SqlTypeDefinition other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

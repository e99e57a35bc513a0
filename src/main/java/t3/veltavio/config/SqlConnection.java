/*
 * Holds one saved SQL connection: a fixed id plus an editable name, JDBC URL and user. Identity
 * rests on the id alone, so an edited connection still equals its earlier self.
 */
package t3.veltavio.config;

import java.util.Objects;
import java.util.UUID;

/**
 * A saved connection to a SQL database (MySQL/MariaDB, PostgreSQL, SQL Server...): its name as
 * shown to the user, the JDBC URL and the user to sign in as. The password is asked for or read
 * from the password store when connecting.
 */
public class SqlConnection {

    private final UUID id;
    private String name;
    private String jdbcUrl;
    private String user;

    public SqlConnection(UUID id, String name, String jdbcUrl, String user) {
        // A null id gets a random one, so every instance has an id for equals and for the password
        // lookup.
        this.id = id == null ? UUID.randomUUID() : id;
        this.name = name;
        this.jdbcUrl = jdbcUrl;
        this.user = user;
    }

    public UUID getId() {
        return id;
    }

    /** The name shown in lists and progress messages. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so two instances with different names but the same id are equal
        // and hash alike, even after edits.
        return o instanceof SqlConnection other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Lists and labels that call toString show the name.
        return name;
    }
}

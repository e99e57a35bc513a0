/*
 * A process-wide singleton holding the signed-in user's team connection. Callers set it with
 * setConnection and read it with getConnection; null means no connection.
 */
package t3.common.core.team;

/**
 * Holds the team-sharing connection of the signed-in user. There is none until a sign-in sets
 * one, and team sharing stays off meanwhile.
 */
public final class EldeRexService {
    private static final EldeRexService INSTANCE = new EldeRexService();

    /**
     * Volatile, so a connection set on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile TeamConnection connection;

    private EldeRexService() {
    }

    public static EldeRexService getInstance() {
        return INSTANCE;
    }

    /**
     * The current team-sharing connection, or null when none is set.
     */
    public TeamConnection getConnection() {
        return connection;
    }

    public void setConnection(TeamConnection connection) {
        this.connection = connection;
    }

    /**
     * A team-sharing account link: the API it talks to and whether the user enabled it.
     */
    public record TeamConnection(String apiUrl, boolean enabled) {
        /**
         * Returns the same value as the record's own enabled() accessor.
         */
        public boolean isEnabled() {
            return enabled;
        }
    }
}

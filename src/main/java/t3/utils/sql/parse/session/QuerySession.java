/*
 * Holds one replaceable QuerySessionInfo. The constructor and setInfo both overwrite the single
 * field, and getContext returns whatever was set last, which may be null.
 */
package t3.utils.sql.parse.session;

/**
 * The session of a SQL editor: the connection, database and collection its statements and code
 * completion refer to; replaced when the tab's connection changes.
 */
public class QuerySession {

    private QuerySessionInfo info;

    /** @param info where the session runs; null until the tab knows it */
    public QuerySession(QuerySessionInfo info) {
        this.info = info;
    }

    public void setInfo(QuerySessionInfo info) {
        this.info = info;
    }

    /** Where the session runs now; null before it was set. */
    public QuerySessionInfo getContext() {
        return info;
    }
}

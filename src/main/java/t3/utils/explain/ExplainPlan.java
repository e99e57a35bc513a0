/*
 * Pairs an explain result with the server version that produced it, built only through the
 * factory.
 */
package t3.utils.explain;

import org.bson.Document;

import t3.utils.connman.version.MongoServerVersion;

/** The result of an explain command together with the version of the server that produced it. */
public final class ExplainPlan {

    private final Document document;
    private final MongoServerVersion serverVersion;

    private ExplainPlan(Document document, MongoServerVersion serverVersion) {
        // A null result becomes an empty document, so getDocument never returns null.
        this.document = document == null ? new Document() : document;
        // The version is kept as given and may be null.
        this.serverVersion = serverVersion;
    }

    /**
     * Thin factory over the private constructor; it adds no checks of its own.
     */
    public static ExplainPlan of(Document explain, MongoServerVersion serverVersion) {
        return new ExplainPlan(explain, serverVersion);
    }

    /** The explain output as the server returned it. */
    public Document getDocument() {
        return document;
    }

    /** The explain output, whose "serverInfo" section names the host, port and version that ran it. */
    public Document serverInfo() {
        return document;
    }

    public MongoServerVersion getServerVersion() {
        return serverVersion;
    }
}

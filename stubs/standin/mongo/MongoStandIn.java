package standin.mongo;

import java.net.InetSocketAddress;
import java.util.List;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;

/**
 * Stand-in for a MongoDB server (no MongoDB server can be installed here): the in-memory server of the
 * mongo-java-server package, speaking the wire protocol on 127.0.0.1. Runs by hand start it with
 * {@code java standin.mongo.MongoStandIn [port]} (default 27017, or the system property {@code standin.mongo.port});
 * tests start it in-process on a free port with {@link #start()}.
 */
public final class MongoStandIn implements AutoCloseable {

    /** Reports server version 6.0.11 (the first with Atlas Search commands) with wire version 17, which current drivers and shells accept. */
    static final MongoVersion VERSION = new MongoVersion() {
        @Override
        public List<Integer> getVersionArray() {
            return List.of(6, 0, 11);
        }

        @Override
        public int getWireVersion() {
            return 17;
        }
    };

    private final MongoServer server;
    private final InetSocketAddress address;

    private MongoStandIn(int port) {
        server = new MongoServer(new StandInBackend().version(VERSION));
        if (port == 0) {
            address = server.bind();
        } else {
            server.bind("127.0.0.1", port);
            address = new InetSocketAddress("127.0.0.1", port);
        }
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static MongoStandIn start() {
        return new MongoStandIn(0);
    }

    /** Starts a server on the given port of 127.0.0.1. */
    public static MongoStandIn start(int port) {
        return new MongoStandIn(port);
    }

    public int getPort() {
        return address.getPort();
    }

    /** A connection string for the driver: {@code mongodb://127.0.0.1:PORT}. */
    public String getUri() {
        return "mongodb://127.0.0.1:" + getPort();
    }

    @Override
    public void close() {
        server.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.mongo.port", 27017);
        MongoStandIn standIn = start(port);
        System.out.println("MongoDB stand-in listening on " + standIn.getUri());
        Thread.currentThread().join();
    }
}

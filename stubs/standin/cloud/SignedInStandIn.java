package standin.cloud;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Optional;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Part of the stand-ins for the cloud services (Access Manager, the task server): a plain HTTP server on
 * 127.0.0.1 that answers only signed-in users (bearer tokens registered in {@link #sessions()}); a
 * request that fails is answered 400 {"error": ...}.
 */
public abstract class SignedInStandIn implements AutoCloseable {

    protected static final Gson GSON = new Gson();

    /** Starts a stand-in on a port. */
    protected interface Starter {
        SignedInStandIn start(int port) throws IOException;
    }

    protected final HttpServer server;
    protected final CloudSessions sessions = new CloudSessions();

    /** The server on the port (0 picks a free one), serving the path once started. */
    protected SignedInStandIn(int port, String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, this::handle);
    }

    public CloudSessions sessions() {
        return sessions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Optional<CloudSessions.User> user = sessions.authenticate(exchange);
            if (user.isPresent()) {
                handle(exchange, user.get());
            }
        } catch (RuntimeException e) {
            CloudSessions.send(exchange, 400, "{\"error\":" + GSON.toJson(String.valueOf(e.getMessage())) + "}");
        }
    }

    /** Answers a request of the signed-in user. */
    protected abstract void handle(HttpExchange exchange, CloudSessions.User user) throws IOException;

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The endpoint to give the program. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A run by hand: args are [port] [sessions.json]; the port defaults to the system property, else to the default. */
    protected static void run(String[] args, String portProperty, int defaultPort, Starter starter, String name)
            throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(portProperty, defaultPort);
        SignedInStandIn standIn = starter.start(port);
        if (args.length > 1) {
            standIn.sessions.load(Paths.get(args[1]));
        }
        System.out.println(name + " on " + standIn.getUrl());
    }
}

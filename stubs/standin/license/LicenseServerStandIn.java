package standin.license;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the licence and account server (a sign-in service that can't be had here). A
 * plain HTTP server on 127.0.0.1 that refuses every request with 403 and a JSON error; it grants
 * nothing. Point the program at it with
 * {@code -D3t.licenseServer.url=http://127.0.0.1:<port>/api/v1}. Runs by hand:
 * {@code java standin.license.LicenseServerStandIn [port]} (default 8790, or the system property
 * {@code standin.license.port}); tests start it in-process on a free port with {@link #start(int)}.
 */
public final class LicenseServerStandIn implements AutoCloseable {

    static final String REFUSAL = "{\"error\":\"The license server refused the request.\"}";

    private final HttpServer server;

    private LicenseServerStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on the port (0 picks a free one).
     */
    public static LicenseServerStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenseServerStandIn::refuse);
        server.start();
        return new LicenseServerStandIn(server);
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base URL to give the program as 3t.licenseServer.url.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/v1";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.license.port", 8790);
        LicenseServerStandIn standIn = start(port);
        System.out.println("License server stand-in refusing every request on " + standIn.getUrl());
    }
}

/*
 * Runs a local HTTP server on the loopback address under /updates/ and keeps its releases in
 * memory, guarded by the instance lock; adding a release whose version is already held replaces
 * the old entry. The update check turns dotted versions into int arrays and compares them with
 * missing parts counted as zero, so 2025.2 equals 2025.2.0. It answers with the highest release
 * above the version the client sends, and marks that answer mandatory when any release above that
 * version is mandatory. Any RuntimeException raised while handling a request, such as one from a
 * bad version or malformed JSON, becomes a 400 reply carrying the exception message.
 */
package standin.update;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.sharing.TeamSharingStandIn;

/**
 * Stand-in for the update server (which can't be had here). A plain HTTP server on 127.0.0.1 that
 * holds the releases it is given and answers the program's update check with the newest release
 * newer than the version the program sends. Point the program at it with
 * {@code -D3t.updateServer.url=http://127.0.0.1:<port>/updates/check} (or the "Update server"
 * field of Preferences > Online).
 * <ul>
 * <li>{@code POST /updates/releases} with {"version": "2025.2.0", "mandatory": false,
 * "notes": "text", "file": "/path/to/installer"} adds a release (file and notes optional);
 * {@code GET /updates/releases} lists them.</li>
 * <li>{@code GET /updates/check?version=X&platform=P} answers {"updateAvailable": false,
 * "latestVersion": ...} or the newest newer release with its download and release notes URLs;
 * the update is mandatory when any release newer than X is.</li>
 * <li>{@code GET /updates/notes/<version>} serves the release notes as HTML,
 * {@code GET /updates/download/<version>} the installer file given for the release (404 without
 * one).</li>
 * </ul>
 * Runs by hand: {@code java standin.update.UpdateServerStandIn [port] [releases.json]} (default
 * port 8791; the JSON file holds an array of releases as above); tests start it in-process with
 * {@link #start(int)}.
 */
public final class UpdateServerStandIn implements AutoCloseable {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** A release the stand-in serves. */
    public record Release(String version, boolean mandatory, String notes, String file) {
    }

    private final HttpServer server;
    private final List<Release> releases = new ArrayList<>();

    private UpdateServerStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the stand-in on the port (0 picks a free one).
     */
    public static UpdateServerStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        UpdateServerStandIn standIn = new UpdateServerStandIn(server);
        server.createContext("/updates/", standIn::handle);
        server.start();
        return standIn;
    }

    public synchronized void addRelease(Release release) {
        if (parse(release.version()) == null) {
            throw new IllegalArgumentException("Not a version: " + release.version());
        }
        releases.removeIf(r -> r.version().equals(release.version()));
        releases.add(release);
    }

    /**
     * Adds the releases of a JSON array file.
     */
    public void loadReleases(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
            for (JsonElement element : array) {
                addRelease(toRelease(element.getAsJsonObject()));
            }
        }
    }

    private static Release toRelease(JsonObject json) {
        return new Release(json.get("version").getAsString(),
                json.has("mandatory") && json.get("mandatory").getAsBoolean(),
                json.has("notes") ? json.get("notes").getAsString() : "",
                json.has("file") && !json.get("file").isJsonNull() ? json.get("file").getAsString() : null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            System.out.println(method + " " + exchange.getRequestURI());
            if (path.equals("/updates/releases") && method.equals("POST")) {
                JsonObject json = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                addRelease(toRelease(json));
                send(exchange, 201, "application/json", "{\"added\":" + GSON.toJson(json.get("version")) + "}");
            } else if (path.equals("/updates/releases")) {
                synchronized (this) {
                    send(exchange, 200, "application/json", GSON.toJson(releases));
                }
            } else if (path.equals("/updates/check")) {
                send(exchange, 200, "application/json", GSON.toJson(check(exchange)));
            } else if (path.startsWith("/updates/notes/")) {
                Optional<Release> release = find(path.substring("/updates/notes/".length()));
                if (release.isEmpty()) {
                    send(exchange, 404, "text/plain", "No such release");
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", notesHtml(release.get()));
                }
            } else if (path.startsWith("/updates/download/")) {
                Optional<Release> release = find(path.substring("/updates/download/".length()));
                if (release.isEmpty() || release.get().file() == null || !Files.isRegularFile(Paths.get(release.get().file()))) {
                    send(exchange, 404, "text/plain", "No installer for this release");
                } else {
                    Path file = Paths.get(release.get().file());
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
                    byte[] body = Files.readAllBytes(file);
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", "{\"error\":" + GSON.toJson(String.valueOf(e.getMessage())) + "}");
        }
    }

    private Map<String, Object> check(HttpExchange exchange) {
        Map<String, String> query = TeamSharingStandIn.query(exchange.getRequestURI());
        int[] current = parse(query.getOrDefault("version", ""));
        if (current == null) {
            throw new IllegalArgumentException("Missing or invalid version parameter");
        }
        List<Release> newer;
        Release latest;
        synchronized (this) {
            newer = releases.stream().filter(r -> compare(parse(r.version()), current) > 0).toList();
            latest = releases.stream().max(Comparator.comparing(r -> parse(r.version()), UpdateServerStandIn::compare)).orElse(null);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (newer.isEmpty()) {
            answer.put("updateAvailable", false);
            answer.put("latestVersion", latest == null ? query.get("version") : latest.version());
            return answer;
        }
        Release newest = newer.stream().max(Comparator.comparing(r -> parse(r.version()), UpdateServerStandIn::compare)).get();
        String base = "http://127.0.0.1:" + getPort() + "/updates/";
        answer.put("updateAvailable", true);
        answer.put("version", newest.version());
        answer.put("mandatory", newer.stream().anyMatch(Release::mandatory));
        answer.put("releaseNotesUrl", base + "notes/" + newest.version());
        answer.put("downloadUrl", base + "download/" + newest.version());
        answer.put("fileName", newest.file() == null ? null : Paths.get(newest.file()).getFileName().toString());
        return answer;
    }

    private synchronized Optional<Release> find(String version) {
        return releases.stream().filter(r -> r.version().equals(version)).findFirst();
    }

    private static String notesHtml(Release release) {
        String notes = release.notes() == null ? "" : release.notes()
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        return "<html><body><h2>Version " + release.version() + "</h2><p>" + notes + "</p></body></html>";
    }

    /** The numeric parts of a dotted version, or null when it is not one. */
    static int[] parse(String version) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            return null;
        }
        String[] parts = version.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }

    static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The URL to give the program as 3t.updateServer.url.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/updates/check";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.update.port", 8791);
        UpdateServerStandIn standIn = start(port);
        if (args.length > 1) {
            standIn.loadReleases(Paths.get(args[1]));
        }
        System.out.println("Update server stand-in on " + standIn.getUrl() + " serving " + standIn.releases.size() + " release(s)");
    }
}

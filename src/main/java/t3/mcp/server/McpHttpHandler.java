/*
 * Serves MCP over a single HTTP context. An Origin check runs first, then POST bodies are parsed
 * as JSON-RPC, and dispatch routes each message to the initialize, ping, tools/list or tools/call
 * answer. Sessions are plain id strings kept in a concurrent set: an initialize POST creates one
 * and returns it in the Mcp-Session-Id header, later requests carrying an unknown id get 404, and
 * DELETE removes it. Replies are built as ordered maps and written by send with the shared McpJson
 * mapper; a POST that yields no reply gets 202 with no body.
 */
package t3.mcp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import mcp.tools.McpToolRegistry;
import t3.mcp.util.McpJson;

/**
 * The MCP Streamable HTTP transport on /mcp: JSON-RPC 2.0 messages posted by the client and answered with JSON
 * (initialize, ping, tools/list, tools/call); notifications are accepted with 202. No server-sent event stream is
 * offered, so GET answers 405.
 */
final class McpHttpHandler implements HttpHandler {

    static final String SESSION_HEADER = "Mcp-Session-Id";
    /**
     * Versions the client may request in initialize; any other or missing value is answered with
     * DEFAULT_PROTOCOL_VERSION.
     */
    private static final Set<String> PROTOCOL_VERSIONS = Set.of("2025-06-18", "2025-03-26", "2024-11-05");
    private static final String DEFAULT_PROTOCOL_VERSION = "2025-03-26";
    /**
     * Standard JSON-RPC 2.0 error codes used in the error objects below.
     */
    private static final int PARSE_ERROR = -32700;
    private static final int INVALID_REQUEST = -32600;
    private static final int METHOD_NOT_FOUND = -32601;
    private static final int INVALID_PARAMS = -32602;

    private final McpToolRegistry tools;
    private final String serverVersion;
    /**
     * Ids handed out by initialize; a concurrent set because the HTTP server may run several
     * exchanges on different threads at once. Ids are only removed by DELETE.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    McpHttpHandler(McpToolRegistry tools, String serverVersion) {
        this.tools = tools;
        this.serverVersion = serverVersion;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // try-with-resources closes the exchange after every branch, including the early 403
        // return.
        try (exchange) {
            // Rejected origins get 403 before the method is looked at, so DELETE is checked too.
            if (!isLocalOrigin(exchange.getRequestHeaders().getFirst("Origin"))) {
                send(exchange, 403, null);
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "POST" -> handlePost(exchange);
                case "DELETE" -> {
                    String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
                    // 200 only when the header named a live session, which is then forgotten; a
                    // missing or unknown id gives 404.
                    send(exchange, session != null && sessions.remove(session) ? 200 : 404, null);
                }
                default -> {
                    exchange.getResponseHeaders().add("Allow", "POST, DELETE");
                    send(exchange, 405, null);
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures are logged and end here, while an IOException is passed on to the
            // HTTP server.
            Logger.error(e, "MCP request failed");
        }
    }

    private void handlePost(HttpExchange exchange) throws IOException {
        JsonNode message;
        try (InputStream in = exchange.getRequestBody()) {
            // A body that is not valid JSON ends in a 400 with a parse error and a null id, since
            // no id could be read.
            message = McpJson.mapper().readTree(in);
        } catch (IOException e) {
            send(exchange, 400, error(null, PARSE_ERROR, "Parse error: " + e.getMessage()));
            return;
        }
        // A null tree means nothing could be read; it is answered as an invalid request.
        if (message == null) {
            send(exchange, 400, error(null, INVALID_REQUEST, "Empty request"));
            return;
        }
        String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        // Only a single object message counts as initialize; inside a batch an initialize is
        // answered by dispatch, but no session is created or returned.
        boolean initialize = message.isObject() && "initialize".equals(message.path("method").asText());
        // Requests without a session header are let through; only an id that was never issued, or
        // was deleted, is refused.
        if (!initialize && session != null && !sessions.contains(session)) {
            send(exchange, 404, error(null, INVALID_REQUEST, "Unknown session"));
            return;
        }
        if (initialize) {
            // Every initialize gets a fresh random id, even when the client already sent one, and
            // the old id stays valid.
            session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add(SESSION_HEADER, session);
        }
        Object response;
        if (message.isArray()) {
            List<Object> responses = new ArrayList<>();
            for (JsonNode item : message) {
                Map<String, Object> answer = dispatch(item);
                if (answer != null) {
                    responses.add(answer);
                }
            }
            // A batch made only of notifications or client responses leaves the list empty, which
            // becomes null so the exchange ends with 202 and no body.
            response = responses.isEmpty() ? null : responses;
        } else {
            response = dispatch(message);
        }
        send(exchange, response == null ? 202 : 200, response);
    }

    /** Answers one JSON-RPC message; null for a notification or a client response. */
    Map<String, Object> dispatch(JsonNode message) {
        JsonNode id = message.get("id");
        String method = message.path("method").asText(null);
        // Checked before the method: a non-object batch item, or a message without jsonrpc "2.0",
        // gets an INVALID_REQUEST error echoing any id it carried.
        if (!message.isObject() || !"2.0".equals(message.path("jsonrpc").asText())) {
            return error(id, INVALID_REQUEST, "Not a JSON-RPC 2.0 message");
        }
        if (method == null || id == null) {
            // Notifications (notifications/initialized, cancelled...) and client responses need no answer.
            return null;
        }
        // path gives a missing node instead of null when params is absent, so the handlers can
        // read fields without null checks; e.g. initialize without params is answered with
        // DEFAULT_PROTOCOL_VERSION.
        JsonNode params = message.path("params");
        return switch (method) {
            case "initialize" -> result(id, initializeResult(params));
            case "ping" -> result(id, Map.of());
            case "tools/list" -> result(id, Map.of("tools", tools.listTools()));
            case "tools/call" -> callTool(id, params);
            default -> error(id, METHOD_NOT_FOUND, "Method not found: " + method);
        };
    }

    private Map<String, Object> initializeResult(JsonNode params) {
        String requested = params.path("protocolVersion").asText("");
        Map<String, Object> result = new LinkedHashMap<>();
        // E.g. a request for 2024-11-05 is echoed back, while 1.0 or no version gets 2025-03-26.
        result.put("protocolVersion", PROTOCOL_VERSIONS.contains(requested) ? requested : DEFAULT_PROTOCOL_VERSION);
        result.put("capabilities", Map.of("tools", Map.of("listChanged", false)));
        result.put("serverInfo", Map.of("name", "nimbus-workbench-mcp", "version", serverVersion));
        result.put("instructions", "Tools for the MongoDB connections open in the application. "
                + "Call list-connections first to get a connectionId.");
        return result;
    }

    private Map<String, Object> callTool(JsonNode id, JsonNode params) {
        // asText(null) yields null when name is missing, so such a call is rejected before the
        // registry is asked.
        String name = params.path("name").asText(null);
        if (name == null) {
            return error(id, INVALID_PARAMS, "params.name is required");
        }
        JsonNode arguments = params.get("arguments");
        // Absent arguments reach the registry as null and an explicit JSON null as a null node;
        // arrays, strings and numbers are refused.
        if (arguments != null && !arguments.isObject() && !arguments.isNull()) {
            return error(id, INVALID_PARAMS, "params.arguments must be an object");
        }
        // A tool failure reported by the registry travels inside a normal result with isError
        // true, not as a JSON-RPC error.
        McpToolRegistry.ToolResult answer = tools.call(name, arguments);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("content", List.of(Map.of("type", "text", "text", answer.text())));
        result.put("isError", answer.isError());
        return result(id, result);
    }

    private static Map<String, Object> result(JsonNode id, Object result) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        // The id node is written back as it came, so a numeric id stays a number and a string id
        // stays a string.
        response.put("id", id);
        response.put("result", result);
        return response;
    }

    private static Map<String, Object> error(JsonNode id, int code, String message) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", id);
        response.put("error", Map.of("code", code, "message", message));
        return response;
    }

    /** Browsers send an Origin; only pages of this machine may call the server (DNS rebinding protection). */
    private static boolean isLocalOrigin(String origin) {
        // Requests without an Origin, as non-browser clients send them, and the literal origin
        // "null" pass.
        if (origin == null || origin.isBlank() || "null".equals(origin)) {
            return true;
        }
        try {
            // Only the host counts, so any scheme and port is accepted; getHost keeps the brackets
            // of an IPv6 literal, hence "[::1]". An origin without a scheme, such as
            // localhost:3000, parses with no host and is refused.
            String host = URI.create(origin).getHost();
            return "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host) || "::1".equals(host);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            // A length of -1 tells the HTTP server there is no body at all.
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = McpJson.mapper().writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the string length, so non-ASCII text is framed
        // correctly.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

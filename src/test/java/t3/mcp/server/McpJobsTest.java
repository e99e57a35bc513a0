/*
 * Starts the program's MCP service on a loopback port, talks to it as an MCP client by sending
 * JSON-RPC over HTTP, and checks the preferences page and the tracking of tabs for the AI side.
 * connect runs once: it points user.home at a temporary folder, starts MongoStandIn with two
 * orders, and saves and opens a connection to it. stopServer stops the singleton service after
 * every test, so each test can start it again on a new port; disconnect releases the connection
 * and closes the server at the end. The helpers are layered: rpc builds a request body, post sends
 * it with an optional session header, call requires status 200 and parses the reply, and tool
 * wraps tools/call and returns its first content text.
 */
package t3.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.StandInWindow;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionOperation;
import standin.mongo.MongoStandIn;
import t3.eldanex.gui.aggregation.AggregationTab;
import t3.eldanex.mongodb.app.AppConnections;
import t3.mcp.tabs.ActiveTabTracker;
import t3.mcp.tabs.TabContext;
import t3.mcp.tabs.TabContextRegistry;
import t3.mcp.tabs.TabFilter;
import t3.mcp.tabs.TabFolderHost;
import t3.mcp.tabs.TabKind;
import t3.utils.connman.hosts.Server;
import t3.utils.gui.auth.prefs.McpPage;
import t3.utils.settings.mcp.McpSettings;

/**
 * The local MCP server of the program: controlled from the MCP preferences page, answering an MCP client over HTTP
 * on 127.0.0.1 with tools that work on the connected stand-in server, and the open tabs it gives the AI side.
 */
class McpJobsTest {

    /**
     * One Jackson mapper shared by all tests for reading the server's replies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static MongoStandIn server;
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception {
        // Points user.home at a new temporary folder before the server starts and the connection
        // is saved.
        System.setProperty("user.home", Files.createTempDirectory("mcpjobs").toString());
        server = MongoStandIn.start();
        try (MongoClient client = MongoClients.create(server.getUri())) {
            // Two orders, pen with qty 2 and ink with qty 5; the find and explain checks below
            // depend on these values.
            client.getDatabase("shop").getCollection("orders").insertMany(List.of(
                    new Document("_id", 1).append("item", "pen").append("qty", 2),
                    new Document("_id", 2).append("item", "ink").append("qty", 5)));
        }
        ConnectionConfig config = new ConnectionConfig();
        config.setName("Stand-in");
        config.setStandaloneServer(new Server("127.0.0.1", server.getPort()));
        ConnectionManager.getInstance().save(config);
        // The connection that the list-connections tool must report first.
        connection = ConnectionManager.getInstance().connectTo(config, null, null);
    }

    @AfterAll
    static void disconnect() {
        ConnectionManager.getInstance().release(connection);
        server.close();
    }

    @AfterEach
    void stopServer() {
        // McpService is a singleton, so stopping it after every test frees its port and resets its
        // state before the next test starts it.
        McpService.getInstance().stop();
    }

    /**
     * Port 0 lets the OS pick a free port; the socket closes on return so the service can bind the
     * port, though another program may take it in between.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Job 1: the MCP page applies a port, starts the server there (status and URL shown) and stops it. */
    @Test
    void preferencesPageStartsAndStopsServer() throws Exception {
        int port = freePort();
        Shell shell = new Shell(Display.getDefault());
        try {
            McpPage page = new McpPage(shell);
            Composite control = (Composite) page.getControl();
            // The port field is taken to be the first Text on the page.
            Text portText = StandInWindow.findAll(control, Text.class, t -> true).get(0);
            portText.setText(String.valueOf(port));
            // Apply stores the typed port in McpSettings, which the next line checks.
            StandInWindow.press(control, "Apply");
            assertEquals(port, McpSettings.getInstance().getPort());

            StandInWindow.press(control, "Start");
            // Waits up to 10 s until both the service's state and the page's status label read
            // Running.
            StandInWindow.waitFor(Display.getDefault(), () -> McpService.getInstance().getState() == McpState.RUNNING
                    && StandInWindow.findAll(control, Label.class, l -> true).stream().anyMatch(l -> "Running".equals(l.getText())), 10000);
            assertEquals(McpState.RUNNING, McpService.getInstance().getState());
            String url = "http://127.0.0.1:" + port + "/mcp";
            assertTrue(StandInWindow.findAll(control, Label.class, l -> true).stream().anyMatch(l -> url.equals(l.getText())), "the URL is not shown");
            // A ping sent without a session id is answered with HTTP 200.
            assertEquals(200, post(url, null, rpc(1, "ping", null)).statusCode());

            StandInWindow.press(control, "Stop");
            StandInWindow.waitFor(Display.getDefault(), () -> McpService.getInstance().getState() == McpState.STOPPED, 10000);
            assertEquals(McpState.STOPPED, McpService.getInstance().getState());

            portText.setText("0");
            // validate returns a non-null message for port 0, which means the page rejects it.
            assertNotNull(page.validate(), "port 0 was accepted");
        } finally {
            shell.dispose();
        }
    }

    /** A port another program holds ends in the ERROR state with the reason, not a running server. */
    @Test
    void busyPortIsReported() throws Exception {
        // A socket bound to an OS-chosen loopback port with a backlog of 1 holds the port for the
        // whole try block, so start has to fail on it.
        try (ServerSocket taken = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            McpSettings.getInstance().setPort(taken.getLocalPort());
            assertFalse(McpService.getInstance().start());
            assertEquals(McpState.ERROR, McpService.getInstance().getState());
            // The last error names the port, and getUrl returns null because nothing is listening.
            assertEquals("Port " + taken.getLocalPort() + " is already in use", McpService.getInstance().getLastError());
            assertNull(McpService.getInstance().getUrl());
        }
    }

    /** Job 2: an MCP client lists the tools and they answer from the connected stand-in; a bad namespace errs. */
    @Test
    void toolsAnswerAnMcpClientOverHttp() throws Exception {
        McpSettings.getInstance().setPort(freePort());
        // start returns true on success, and only after that is getUrl expected to give the
        // address.
        assertTrue(McpService.getInstance().start());
        String url = McpService.getInstance().getUrl();

        HttpResponse<String> init = post(url, null, rpc(1, "initialize",
                "{\"protocolVersion\":\"2025-03-26\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}"));
        // The initialize reply carries the session id in the Mcp-Session-Id header; every later
        // request sends it back, and orElseThrow fails the test if it is missing.
        String session = init.headers().firstValue("Mcp-Session-Id").orElseThrow();
        // The initialized message has no id, so it is a notification; the server answers 202,
        // which is why post is used here instead of call, which requires 200.
        assertEquals(202, post(url, session, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode());

        List<String> tools = new ArrayList<>();
        call(url, session, rpc(2, "tools/list", null)).path("result").path("tools").forEach(t -> tools.add(t.path("name").asText()));
        // List equality checks the exact tools and also the order in which the server lists them.
        assertEquals(List.of("list-connections", "list-databases", "list-collections", "find", "sample-documents",
                "collection-stats", "list-indexes", "explain"), tools);

        JsonNode connections = JSON.readTree(tool(url, session, "list-connections", "{}"));
        assertEquals(connection.getId().toString(), connections.path("connections").get(0).path("connectionId").asText());

        // A JSON fragment naming the namespace, reused in the arguments of both find and explain.
        String ns = "\"connectionId\":\"" + connection.getId() + "\",\"database\":\"shop\",\"collection\":\"orders\"";
        JsonNode found = JSON.readTree(tool(url, session, "find", "{" + ns + ",\"filter\":{\"item\":\"pen\"}}"));
        // Only the pen order matches the filter, and its qty is 2.
        assertEquals(1, found.path("documents").size());
        assertEquals(2, found.path("documents").get(0).path("qty").asInt());

        JsonNode plan = JSON.readTree(tool(url, session, "explain", "{" + ns + ",\"filter\":{\"qty\":{\"$gt\":1}}}"));
        assertTrue(plan.path("executionStages").size() > 0, "explain gave no plan: " + plan);
        // Both orders have qty above 1, so the plan's summary counts two documents examined.
        assertEquals(2, plan.path("summary").path("totalDocsExamined").asInt());

        // A database name containing '/' is rejected as a tool error. The reply is still HTTP 200
        // with result.isError true, not a JSON-RPC error, so call accepts it.
        JsonNode bad = call(url, session, rpc(5, "tools/call", "{\"name\":\"find\",\"arguments\":{\"connectionId\":\""
                + connection.getId() + "\",\"database\":\"sh/op\",\"collection\":\"orders\"}}"));
        assertTrue(bad.path("result").path("isError").asBoolean());
        assertEquals("Invalid database name 'sh/op': it must not contain '/'",
                bad.path("result").path("content").get(0).path("text").asText());
    }

    /** Job 3: an aggregation tab opened in the main window is given to the AI side with its kind and connection. */
    @Test
    void openTabsAreTrackedForTheAiSide() {
        Shell shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
        try {
            AppWindow window = AppWindow.getOrCreate(shell);
            AppConnections app = new AppConnections(window);
            app.initialize();
            window.initializeContents();
            Connection opened = app.connect(connection.getConfig(), false, ConnectionOperation.CONNECT);
            // The folder host is installed before the tab is opened, so the tab opened afterwards
            // can be tracked.
            TabFolderHost.install(window.getTabFolder());
            AggregationTab tab = AggregationTab.open(window, window.getTabFolder().getActiveContainer(), opened, "shop",
                    "orders", "test");
            // Polls up to 10 s until at least one tab is visible to the AI side.
            StandInWindow.waitFor(Display.getDefault(), () -> !TabFilter.visibleTabs().isEmpty(), 10000);

            TabContext context = TabContextRegistry.getInstance().getContext(tab);
            assertEquals(TabKind.AGGREGATION, context.kind());
            assertEquals(opened.getId().toString(), context.connectionId());
            assertTrue(TabFilter.visibleTabs().contains(context), "the aggregation tab is not visible to the AI side");
            // The tab just opened is the active one, so the tracker's current context is its
            // context.
            assertEquals(context, ActiveTabTracker.getInstance().currentContext());

            tab.dispose();
            // Disposing the tab has to drop its context from the registry.
            assertFalse(TabContextRegistry.getInstance().getAllContexts().contains(context), "a closed tab is still listed");
            app.dispose();
        } finally {
            shell.dispose();
        }
    }

    /**
     * Builds a JSON-RPC 2.0 request and leaves out params when null; rpc(1, "ping", null) gives
     * {"jsonrpc":"2.0","id":1,"method":"ping"}. The strings are inserted without escaping, so
     * params must already be valid JSON.
     */
    private static String rpc(int id, String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\"" + (params == null ? "" : ",\"params\":" + params) + "}";
    }

    private static String tool(String url, String session, String name, String arguments) throws Exception {
        // Every tool call uses id 3; the test fails with the whole answer when isError is set. The
        // returned text is itself JSON, which the callers parse again.
        JsonNode answer = call(url, session, rpc(3, "tools/call", "{\"name\":\"" + name + "\",\"arguments\":" + arguments + "}"));
        assertFalse(answer.path("result").path("isError").asBoolean(), answer.toString());
        return answer.path("result").path("content").get(0).path("text").asText();
    }

    private static JsonNode call(String url, String session, String body) throws Exception {
        HttpResponse<String> response = post(url, session, body);
        // A status other than 200 fails the test, with the reply body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    private static HttpResponse<String> post(String url, String session, String body) throws Exception {
        // Accept names both JSON and an event stream; the client has to accept both kinds of
        // reply.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream").POST(HttpRequest.BodyPublishers.ofString(body));
        if (session != null) {
            request.header("Mcp-Session-Id", session);
        }
        // A new HttpClient for each request, closed after the reply arrives; HttpClient is
        // AutoCloseable since Java 21.
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}

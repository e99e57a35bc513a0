/*
 * One shared instance owns a background thread that loops: read the session token, long-poll for
 * events after the highest sequence number seen, then dispatch each to the registered listeners.
 * start and onApplicationShutdown switch the running flag and the thread under the object's lock,
 * while the thread reads them without it. lastSequence survives reconnections, so the first poll
 * after one continues from the last number seen.
 */
package sharing.model;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import t3.access.SessionManager;
import t3.common.auth.model.AuthToken;
import t3.common.cloud.http.HttpClient;
import t3.common.cloud.http.HttpResponse;

/**
 * Delivers the push notifications of Team Sharing: while started, it long-polls the notification
 * service ({@code GET {notification_url}/events?after=<seq>&wait=<ms>}, with the session's bearer
 * token) and hands each event to the registered listeners. After a (re)connection it first tells
 * them that cached data may be outdated. Without a session it waits and tries again.
 */
public enum EventBus {
    INSTANCE;

    /**
     * The server is asked to hold each poll up to this long; the read timeout adds 10,000 ms, so a
     * full 20,000 ms wait is cut off only after 30,000 ms.
     */
    static final long POLL_WAIT_MILLIS = 20_000;
    static final long RETRY_MILLIS = 5_000;

    private static final Gson GSON = new Gson();

    /**
     * Copy-on-write so listeners can be added from any thread while the poller iterates; each
     * dispatch walks a snapshot of the list.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Thread poller;
    private volatile boolean running;
    /**
     * Only the polling thread reads and writes this; it starts at 0, so the first poll asks for
     * events after 0.
     */
    private long lastSequence;

    public void addEventHandler(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts polling on a daemon thread; does nothing when already started.
     */
    public synchronized void start() {
        // The check runs under the lock, so two concurrent calls can't create two threads; after
        // onApplicationShutdown a new call starts a fresh thread.
        if (running) {
            return;
        }
        running = true;
        poller = new Thread(this::pollLoop, "Team Sharing notifications");
        poller.setDaemon(true);
        poller.start();
    }

    /** Stops polling (at shutdown). */
    public synchronized void onApplicationShutdown() {
        // Cleared before the interrupt so that, even when the interrupt doesn't end the current
        // request, the loop stops at its next check.
        running = false;
        if (poller != null) {
            poller.interrupt();
            poller = null;
        }
    }

    private void pollLoop() {
        // Starts false and drops back to false whenever the token is missing or a poll fails, so
        // the next successful poll is preceded by an OUTDATED event.
        boolean connected = false;
        while (running) {
            try {
                AuthToken token = SessionManager.getInstance().getToken();
                if (token == null) {
                    connected = false;
                    Thread.sleep(RETRY_MILLIS);
                    continue;
                }
                List<ModelContext> events = poll(token);
                if (!connected) {
                    connected = true;
                    // Dispatched after the poll succeeds and before that poll's own events, so
                    // listeners hear of possible staleness first.
                    dispatch(new ModelContext("OUTDATED", null, null, null));
                }
                events.forEach(this::dispatch);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // Only the first failure after a connected period is logged; further failures
                // while disconnected retry every 5,000 ms without a warning.
                if (connected) {
                    Logger.warn(e, "Lost the Team Sharing notification service");
                }
                connected = false;
                try {
                    Thread.sleep(RETRY_MILLIS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private List<ModelContext> poll(AuthToken token) throws IOException {
        String base = StringUtils.removeEnd(EldeRexConfig.INSTANCE.getEldeRexNotificationUrl(), "/");
        // A trailing slash on the configured URL is removed first; with lastSequence 41 the query
        // becomes "/events?after=41&wait=20000".
        URI uri = URI.create(base + "/events?after=" + lastSequence + "&wait=" + POLL_WAIT_MILLIS);
        HttpResponse response = HttpClient.createClient().get(uri)
                .bearerToken(token.getAccessToken())
                .connectTimeout(10_000)
                .readTimeout((int) POLL_WAIT_MILLIS + 10_000)
                .execute();
        if (response.statusCode() != 200) {
            throw new IOException("The notification service answered HTTP " + response.statusCode());
        }
        JsonElement body = JsonParser.parseString(response.body());
        // The body may be a bare array or an object holding the array under "events".
        JsonArray array = body.isJsonArray() ? body.getAsJsonArray() : body.getAsJsonObject().getAsJsonArray("events");
        List<ModelContext> events = new java.util.ArrayList<>();
        for (JsonElement element : array) {
            ModelContext event = GSON.fromJson(element, ModelContext.class);
            // Keeps the highest number seen, so events arriving as 42 then 40 leave it at 42.
            lastSequence = Math.max(lastSequence, event.seq);
            events.add(event);
        }
        return events;
    }

    /**
     * Hands one event to every listener; a failing listener is logged and the others still run.
     */
    public void dispatch(ModelContext event) {
        // A missing type becomes empty text, which no case matches, so the event is only logged at
        // debug level.
        String type = event.type == null ? "" : event.type;
        for (ChangeListener listener : listeners) {
            try {
                switch (type) {
                    case "FOLDER" -> listener.onResourceChanged(new ResourceBase(event));
                    case "RESOURCE" -> listener.onEntityChanged(new FolderChangeEvent(event));
                    case "RESET" -> listener.onCacheReset(new CacheResetEvent(event));
                    case "OUTDATED" -> listener.onNodeChanged(new SharedNode(event));
                    case "INVITATION" -> listener.onEntryChanged(new EntryChangeEvent(event));
                    case "STATE" -> listener.onStateChanged(new StateChangeEvent(event));
                    case "SYNC" -> listener.onSyncEvent(new SyncEvent(event));
                    case "ITEM" -> listener.onItemChanged(new ResourceItem(event));
                    case "FILE" -> listener.onFileChanged(new SharedFile(event));
                    default -> Logger.debug("Ignoring Team Sharing notification of type {}", type);
                }
            } catch (RuntimeException e) {
                Logger.error(e, "A Team Sharing notification listener failed on {}", type);
            }
        }
    }
}

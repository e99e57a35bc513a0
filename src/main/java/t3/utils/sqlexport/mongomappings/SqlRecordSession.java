/*
 * Carries the state of one run over documents: a per-table counter handing out generated keys, a
 * message log with count listeners, the run options and a closed flag. TableMapping.begin resets
 * the counters before a run, so keys start at 1 each time.
 */
package t3.utils.sqlexport.mongomappings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import t3.utils.sqlexport.model.SqlTable;

/**
 * One run of a mapping over documents (a live preview or an export): the generated keys of the
 * tables, the options of the run and the log of what happened.
 */
public class SqlRecordSession {

    /** How serious a log message is. */
    public enum Level {
        INFO, WARNING, ERROR
    }

    /** A line of the log. */
    public record Message(Instant time, Level level, String text) {
        @Override
        public String toString() {
            return time + " " + level + " " + text;
        }
    }

    /** The messages of a run; writers lock it while they write from other threads. */
    public static final class Log {

        /**
         * Touched only under the Log's lock, since every method that reads or writes it is
         * synchronized.
         */
        private final List<Message> messages = new ArrayList<>();
        /**
         * Copy-on-write so listeners can be added or removed without the lock while add iterates
         * them.
         */
        private final List<Consumer<Long>> listeners = new CopyOnWriteArrayList<>();

        public synchronized void info(String text) {
            add(Level.INFO, text);
        }

        public synchronized void warn(String text) {
            add(Level.WARNING, text);
        }

        public synchronized void error(String text) {
            add(Level.ERROR, text);
        }

        private void add(Level level, String text) {
            messages.add(new Message(Instant.now(), level, text));
            long count = messages.size();
            // Listeners run on the writer's thread while it still holds the Log's lock, and the
            // count they get includes the new message.
            listeners.forEach(listener -> listener.accept(count));
        }

        public synchronized List<Message> getMessages() {
            // A copy, so callers can iterate it while other threads keep logging.
            return new ArrayList<>(messages);
        }

        public synchronized long count(Level level) {
            return messages.stream().filter(message -> message.level() == level).count();
        }

        /** Told the number of messages after each new one. */
        public void addCountListener(Consumer<Long> listener) {
            listeners.add(listener);
        }

        public void removeCountListener(Consumer<Long> listener) {
            listeners.remove(listener);
        }
    }

    private final String name;
    private final Map options;
    private final Log log = new Log();
    /**
     * Keyed by table name, so two tables with the same name share one counter.
     */
    private final Map<String, AtomicLong> keys = new HashMap<>();
    /**
     * Volatile so that a flag set by one thread is seen by others calling isClosed without
     * locking.
     */
    private volatile boolean closed;

    public SqlRecordSession(String name, Map options) {
        this.name = name;
        this.options = options == null ? Map.of() : options;
    }

    public String getName() {
        return name;
    }

    public Map getOptions() {
        return options;
    }

    public Log getLog() {
        return log;
    }

    /** The next generated key of the table, counting from 1. */
    public synchronized long nextKey(SqlTable table) {
        // A new counter starts at 0 and is incremented before returning: the first call for
        // "orders" gives 1, the next gives 2.
        return keys.computeIfAbsent(table.getName(), t -> new AtomicLong()).incrementAndGet();
    }

    /** Starts the key counters again. */
    public synchronized void reset() {
        keys.clear();
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}

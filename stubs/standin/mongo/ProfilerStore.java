/*
 * Holds per-database profiler settings, and record appends the entries built by entry and addPlan
 * to that database's system.profile collection.
 */
package standin.mongo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;
import io.netty.channel.Channel;

/**
 * Part of the MongoDB stand-in: the database profiler. Keeps each database's profiling level, slowms, sample
 * rate and filter (the profile command), and writes the operations the stand-in runs into the database's
 * system.profile collection the way the server describes them (operation, namespace, command, documents and
 * keys examined, plan summary, execution stages, duration, time, client).
 */
final class ProfilerStore {

    /** Entries kept per database; the oldest go first (system.profile is a capped collection). */
    private static final int CAPACITY = 10000;
    private static final Set<String> NOT_RECORDED = Set.of("$db", "lsid", "$clusterTime", "$readPreference", "txnNumber",
            "$client", "apiVersion", "$audit");

    /** Settings of one database's profiler. */
    static final class Settings {
        int level;
        int slowMs = 100;
        double sampleRate = 1.0;
        Document filter;
    }

    private final Map<String, Settings> settings = new ConcurrentHashMap<>();

    Settings settingsOf(String database) {
        return settings.computeIfAbsent(database, name -> new Settings());
    }

    /**
     * The profile command: level -1 only reads the settings; 0, 1 and 2 set the level, with slowms, sampleRate
     * and filter ("unset" removes it) when given. The answer has the settings as they were.
     */
    Document profile(String database, Document command) {
        Settings current = settingsOf(database);
        Document answer = new Document("was", current.level).append("slowms", current.slowMs)
                .append("sampleRate", current.sampleRate);
        if (current.filter != null) {
            answer.append("filter", current.filter);
        }
        int level = ((Number) command.get("profile")).intValue();
        if (level < -1 || level > 2) {
            throw new de.bwaldvogel.mongo.exception.MongoServerError(2, "BadValue", "Invalid profiling level: " + level);
        }
        if (level >= 0) {
            current.level = level;
            if (command.get("slowms") instanceof Number slowMs) {
                current.slowMs = slowMs.intValue();
            }
            if (command.get("sampleRate") instanceof Number rate) {
                current.sampleRate = rate.doubleValue();
            }
            if ("unset".equals(command.get("filter"))) {
                current.filter = null;
            } else if (command.get("filter") instanceof Document filter) {
                current.filter = filter;
                answer.append("note", "When a filter expression is set, slowms and sampleRate are not used for profiling and slow-query log lines.");
            }
        }
        answer.append("ok", 1.0);
        return answer;
    }

    /** Whether the database's profiler could record anything. */
    boolean isOn(String database) {
        Settings current = settings.get(database);
        return current != null && current.level > 0;
    }

    /**
     * Records an operation that took millis: always at level 2, at level 1 when it matches the filter or, without
     * one, is slower than slowms (sampled by the sample rate).
     */
    void record(MongoDatabase database, Document entry) {
        Settings current = settingsOf(database.getDatabaseName());
        if (current.level == 0) {
            return;
        }
        if (current.level == 1) {
            boolean slow = current.filter != null ? new DefaultQueryMatcher().matches(entry, current.filter)
                    : ((Number) entry.get("millis")).longValue() > current.slowMs;
            boolean sampled = current.filter != null || ThreadLocalRandom.current().nextDouble() < current.sampleRate;
            if (!slow || !sampled) {
                return;
            }
        }
        MongoCollection<?> profile = database.resolveCollection("system.profile", false);
        if (profile == null) {
            profile = database.createCollectionOrThrowIfExists("system.profile");
        }
        // the collection keeps an _id index, so every entry gets an id (the server's capped collection has none)
        entry.put("_id", new ObjectId());
        profile.addDocument(entry);
        // The server's system.profile is a capped collection bounded by size; here it is an
        // ordinary collection trimmed by count, deleting one document that matches the empty
        // filter whenever the count passes CAPACITY.
        if (profile.count() > CAPACITY) {
            profile.deleteDocuments(new Document(), 1);
        }
    }

    /** The start of a profile entry: what every operation has. */
    static Document entry(String op, String namespace, Document command, long millis, Channel channel) {
        Document recorded = new Document();
        for (Map.Entry<String, Object> field : command.entrySet()) {
            if (!NOT_RECORDED.contains(field.getKey())) {
                recorded.put(field.getKey(), field.getValue());
            }
        }
        Document entry = new Document("op", op).append("ns", namespace).append("command", recorded);
        // a BSON date holds milliseconds: a finer time would not match the entry read back by its ts
        entry.append("millis", millis).append("ts", Instant.ofEpochMilli(System.currentTimeMillis())).append("client", client(channel))
                .append("allUsers", new ArrayList<>()).append("user", "");
        return entry;
    }

    /** Plan details of a read: keys and documents examined, plan summary, execution stages and query shape. */
    static void addPlan(Document entry, QueryPlanner.Plan plan, Document shape) {
        entry.append("keysExamined", plan.keysExamined()).append("docsExamined", plan.docsExamined())
                .append("planSummary", plan.summary()).append("execStats", plan.executionStages())
                .append("queryHash", hash(shape)).append("planCacheKey", hash(new Document("shape", shape)
                        .append("plan", plan.summary())));
    }

    private static String client(Channel channel) {
        if (channel != null && channel.remoteAddress() instanceof InetSocketAddress address) {
            return address.getAddress().getHostAddress();
        }
        return "127.0.0.1";
    }

    /** The hash of a query shape, as 8 upper-case hex digits. */
    static String hash(Document shape) {
        // The value is Java's String.hashCode of the shape's text, so it will not equal the
        // queryHash a server reports for the same shape.
        return String.format("%08X", shape.toString().hashCode());
    }

    /** The shape of a query: its field names and operators with every value replaced by its type. */
    static Object shapeOf(Object value) {
        if (value instanceof Document document) {
            Document shape = new Document();
            document.forEach((key, nested) -> shape.put(key, shapeOf(nested)));
            return shape;
        }
        if (value instanceof List<?> list) {
            return list.isEmpty() ? List.of() : List.of(shapeOf(list.get(0)));
        }
        return value == null ? "null" : "?" + value.getClass().getSimpleName();
    }
}

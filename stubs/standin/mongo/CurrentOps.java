package standin.mongo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Part of the MongoDB stand-in: its operations, for the currentOp and killOp commands mongo-java-server lacks: each
 * command is an operation from the moment it arrives until it is answered. killOp marks the operation (killPending),
 * as a server does until the operation reaches its next interruption point.
 */
final class CurrentOps implements CommandHandler {

    private record Operation(long opid, String op, String ns, Document command, String client, String desc,
            long startNanos, AtomicBoolean killPending) {
    }

    private final AtomicLong nextOpid = new AtomicLong(1);
    private final Map<Long, Operation> running = new ConcurrentHashMap<>();

    /** Answers currentOp and killOp; null for every other command. */
    @Override
    public Document handle(Channel channel, String database, String command, Document query) {
        return switch (command.toLowerCase(Locale.ROOT)) {
            case "currentop" -> currentOp(channel, database, command, query);
            case "killop" -> killOp(query);
            default -> null;
        };
    }

    /** Registers a command that starts running; returns its opid. */
    long begin(Channel channel, String database, String command, Document query) {
        long opid = nextOpid.getAndIncrement();
        Object target = query.get(command);
        String ns = target instanceof String collection ? database + "." + collection : database + ".$cmd";
        String client = channel != null && channel.remoteAddress() instanceof InetSocketAddress address
                ? address.getHostString() + ":" + address.getPort() : "";
        String desc = channel != null ? "conn" + channel.id().asShortText() : "conn";
        running.put(opid, new Operation(opid, opType(command), ns, query, client, desc, System.nanoTime(), new AtomicBoolean()));
        return opid;
    }

    /** The command was answered. */
    void end(long opid) {
        running.remove(opid);
    }

    private static String opType(String command) {
        return switch (command.toLowerCase(Locale.ROOT)) {
            case "find" -> "query";
            case "insert" -> "insert";
            case "update" -> "update";
            case "delete" -> "remove";
            case "getmore" -> "getmore";
            default -> "command";
        };
    }

    /**
     * The running operations, this currentOp among them. Fields of the command other than the $-options are a
     * filter on the entries (e.g. active, waitingForLock, ns), compared for equality.
     */
    private Document currentOp(Channel channel, String database, String command, Document query) {
        long self = begin(channel, database, command, query);
        try {
            List<Document> inprog = new ArrayList<>();
            for (Operation operation : running.values()) {
                Document entry = describe(operation);
                if (matches(entry, query)) {
                    inprog.add(entry);
                }
            }
            inprog.sort((a, b) -> Long.compare((Long) a.get("opid"), (Long) b.get("opid")));
            return new Document("inprog", inprog).append("ok", 1.0);
        } finally {
            end(self);
        }
    }

    private static Document describe(Operation operation) {
        long micros = (System.nanoTime() - operation.startNanos()) / 1000;
        Document entry = new Document("type", "op").append("opid", operation.opid()).append("active", true)
                .append("op", operation.op()).append("ns", operation.ns()).append("command", operation.command())
                .append("client", operation.client()).append("desc", operation.desc())
                .append("secs_running", micros / 1_000_000).append("microsecs_running", micros)
                .append("waitingForLock", false);
        if (operation.killPending().get()) {
            entry.append("killPending", true);
        }
        return entry;
    }

    private static boolean matches(Document entry, Document query) {
        for (Map.Entry<String, Object> condition : query.entrySet()) {
            String key = condition.getKey();
            if (key.startsWith("$") || key.equalsIgnoreCase("currentOp")) {
                continue;
            }
            Object value = entry.get(key);
            if (value == null ? condition.getValue() != null : !value.equals(condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    private Document killOp(Document query) {
        if (!(query.get("op") instanceof Number opid)) {
            throw new de.bwaldvogel.mongo.exception.MongoServerError(2, "BadValue", "Did not provide \"op\" field");
        }
        Operation operation = running.get(opid.longValue());
        if (operation != null) {
            operation.killPending().set(true);
        }
        return new Document("info", "attempting to kill op").append("ok", 1.0);
    }
}

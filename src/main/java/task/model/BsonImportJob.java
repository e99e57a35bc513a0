/*
 * Base for the mongorestore imports. It holds the shared Options, persists them in the job map
 * next to the subclass fields, and turns them into mongorestore flags in restore. Each subclass
 * calls restore from its execute with its own dump arguments. Subclasses add their keys in toMap
 * after calling super and read them back in their map constructors.
 */
package task.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.utils.connman.ConnectionConfig;
import t3.utils.gui.auth.prefs.MongoDbToolsPage;
import t3.utils.operations.Operation;
import t3.utils.tools.ToolsSettings;

/**
 * What the imports of mongodump output (a dump folder or an archive) share: the target
 * connection, an optional database replacing the dump's, and whether to drop each collection first.
 */
public abstract class BsonImportJob extends ManagedJob {

    /** The target connection, an optional database replacing the dump's, and whether to drop first. */
    public static final class Options {
        private UUID connectionId;
        private String targetDatabase;
        private boolean dropFirst;

        public UUID getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(UUID connectionId) {
            this.connectionId = connectionId;
        }

        /** Null keeps the database names of the dump. */
        public String getTargetDatabase() {
            return targetDatabase;
        }

        public void setTargetDatabase(String targetDatabase) {
            this.targetDatabase = targetDatabase;
        }

        public boolean isDropFirst() {
            return dropFirst;
        }

        public void setDropFirst(boolean dropFirst) {
            this.dropFirst = dropFirst;
        }
    }

    /**
     * Package-visible and changed in place; the map constructor and restore read its fields
     * directly, and getOptions exposes the same instance.
     */
    final Options options = new Options();

    protected BsonImportJob(String name) {
        super(name);
    }

    protected BsonImportJob(Map map) {
        super(map);
        options.connectionId = JobOperations.uuid(map.get("connectionId"));
        options.targetDatabase = (String) map.get("targetDatabase");
        // Only a stored Boolean true turns dropping on; a missing key or any other value leaves it
        // false.
        options.dropFirst = Boolean.TRUE.equals(map.get("dropFirst"));
    }

    public Options getOptions() {
        return options;
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("connectionId", options.connectionId == null ? null : options.connectionId.toString());
        map.put("targetDatabase", options.targetDatabase);
        map.put("dropFirst", options.dropFirst);
        return map;
    }

    @Override
    public ManagedJob getSource() {
        // Falls back to this job when the parent class reports no source.
        return super.getSource() != null ? super.getSource() : this;
    }

    @Override
    public List getConnectionIds() {
        return options.connectionId == null ? List.of() : List.of(options.connectionId);
    }

    /**
     * Runs mongorestore, as the MongoDB Tools settings choose it (the connection's own or the global ones), on the
     * dump the arguments name, with the options of the import; what it reports last is the operation's message.
     */
    void restore(Operation operation, List<String> arguments) throws Exception {
        // The connection is looked up from the stored id on every run.
        ConnectionConfig config = JobOperations.connection(options.connectionId).getConfig();
        List<String> command = new ArrayList<>();
        if (options.dropFirst) {
            command.add("--drop");
        }
        if (options.targetDatabase != null && !options.targetDatabase.isBlank()) {
            // Every namespace is moved into the target database and keeps its collection name, so
            // shop.orders becomes test.orders for the target test; a blank target is ignored, as
            // null is.
            command.addAll(List.of("--nsFrom=$db$.$coll$", "--nsTo=" + options.targetDatabase + ".$coll$"));
        }
        // The subclass arguments go last, after --drop and the namespace renames.
        command.addAll(arguments);
        String output = JobOperations.runTool(config, "mongorestore", MongoDbToolsPage.RESTORE_OPTION,
                config.getSecondaryToolOption(), ToolsSettings::getMongorestorePath, command);
        // Only the text after the last newline is kept: two-line output gives the second line,
        // output with no newline is kept whole, and output ending in a newline gives an empty
        // message.
        operation.setMessage(output.substring(output.lastIndexOf('\n') + 1));
    }
}

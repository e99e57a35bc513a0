package task.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;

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

    final Options options = new Options();

    protected BsonImportJob(String name) {
        super(name);
    }

    protected BsonImportJob(Map map) {
        super(map);
        options.connectionId = JobOperations.uuid(map.get("connectionId"));
        options.targetDatabase = (String) map.get("targetDatabase");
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
        return super.getSource() != null ? super.getSource() : this;
    }

    @Override
    public List getConnectionIds() {
        return options.connectionId == null ? List.of() : List.of(options.connectionId);
    }

    /** The database the documents of the dump's database go to. */
    String target(String database) {
        return options.targetDatabase != null && !options.targetDatabase.isBlank() ? options.targetDatabase : database;
    }
}

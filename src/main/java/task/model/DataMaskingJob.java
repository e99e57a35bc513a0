/*
 * Holds a masking job's source and target locations, the fields to add and the ordered masking
 * rules, and saves them to and restores them from a map. A run drops the target collection, then
 * streams every source document through a supplier. The supplier first adds the missing fields,
 * then applies each rule in insertion order, and hands the changed document to the batched insert.
 * Both add and mask follow nested paths one dot at a time through embedded documents, using the
 * same path walk.
 */
package task.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import app.eldanex.gui.DataTabManager;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetSettings;
import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Copies a collection to a target collection with chosen fields masked: removed, replaced by a
 * fixed text, or replaced by a SHA-256 hash of the value (equal values stay equal).
 */
public class DataMaskingJob extends ManagedJob {

    /**
     * Method names stored as the values of rules; mask treats remove, hash and null specially and
     * turns every other value, redact included, into the fixed text.
     */
    public static final String REMOVE = "remove";
    public static final String REDACT = "redact";
    public static final String HASH = "hash";
    public static final String NULL = "null";

    /**
     * Holds the target connection; the map constructor sets both of its ids from the one saved
     * key, and toMap and execute prefer the target connection id, falling back to the plain one.
     */
    private final TargetSettings settings = new TargetSettings();
    private UUID sourceConnectionId;
    /** Fields (dotted paths) added to every document, before the rules apply. */
    private final List<String> addedFields = new ArrayList<>();
    private String sourceDatabase;
    private String sourceCollection;
    private String targetDatabase;
    private String targetCollection;
    /** Field path (dotted for nested fields) to masking method. */
    private final Map<String, String> rules = new LinkedHashMap<>();

    public DataMaskingJob(String name) {
        super(name);
    }

    protected DataMaskingJob(Map map) {
        super(map);
        sourceConnectionId = JobOperations.uuid(map.get("sourceConnectionId"));
        settings.setConnectionId(JobOperations.uuid(map.get("targetConnectionId")));
        settings.setTargetConnectionId(JobOperations.uuid(map.get("targetConnectionId")));
        // Saved entries become text through String.valueOf, so a non-string entry is kept as its
        // text and a null entry as the text null; a missing or non-list entry leaves the list
        // empty.
        if (map.get("addedFields") instanceof List<?> added) {
            added.forEach(field -> addedFields.add(String.valueOf(field)));
        }
        sourceDatabase = (String) map.get("sourceDatabase");
        sourceCollection = (String) map.get("sourceCollection");
        targetDatabase = (String) map.get("targetDatabase");
        targetCollection = (String) map.get("targetCollection");
        if (map.get("rules") instanceof Map<?, ?> saved) {
            saved.forEach((field, method) -> rules.put(String.valueOf(field), String.valueOf(method)));
        }
    }

    /** The target connection (getConnectionId) and the connection of the target collection. */
    public TargetSettings getSettings() {
        return settings;
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public void setSourceConnectionId(UUID sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
    }

    public List<String> getAddedFields() {
        return addedFields;
    }

    public Map<String, String> getRules() {
        return rules;
    }

    public void setSource(String database, String collection) {
        this.sourceDatabase = database;
        this.sourceCollection = collection;
    }

    public void setTarget(String database, String collection) {
        this.targetDatabase = database;
        this.targetCollection = collection;
    }

    public String getSourceDatabase() {
        return sourceDatabase;
    }

    public String getSourceCollection() {
        return sourceCollection;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public String getTargetCollection() {
        return targetCollection;
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("sourceConnectionId", sourceConnectionId == null ? null : sourceConnectionId.toString());
        // The same fallback that execute uses, so a job whose target id was never set still saves
        // its plain connection id.
        UUID target = settings.getTargetConnectionId() != null ? settings.getTargetConnectionId() : settings.getConnectionId();
        map.put("targetConnectionId", target == null ? null : target.toString());
        // Copies are stored, so later edits of the job's list and rules do not change a map
        // already saved.
        map.put("addedFields", new ArrayList<>(addedFields));
        map.put("sourceDatabase", sourceDatabase);
        map.put("sourceCollection", sourceCollection);
        map.put("targetDatabase", targetDatabase);
        map.put("targetCollection", targetCollection);
        map.put("rules", new LinkedHashMap<>(rules));
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        return new DataMaskingJob(toMapWithoutId());
    }

    @Override
    public ManagedJob getSource() {
        // A job with no source of its own stands as its own source.
        return super.getSource() != null ? super.getSource() : this;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.DATA_MASKING;
    }

    @Override
    public String getDescription() {
        return "Data masking of " + sourceDatabase + "." + sourceCollection + " into " + targetDatabase + "." + targetCollection;
    }

    @Override
    public List getConnectionIds() {
        List<UUID> ids = new ArrayList<>();
        if (sourceConnectionId != null) {
            ids.add(sourceConnectionId);
        }
        // The target is listed only when its target id is set and differs from the source, so a
        // job that reads and writes through one connection reports it once.
        if (settings.getTargetConnectionId() != null && !settings.getTargetConnectionId().equals(sourceConnectionId)) {
            ids.add(settings.getTargetConnectionId());
        }
        return ids;
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openDataMasking(connection, this);
        }
    }

    @Override
    public void execute(boolean synchronous) {
        JobOperations.run(this, "Data Masking " + sourceDatabase + "." + sourceCollection, synchronous, (operation, cancelled) -> {
            UUID targetId = settings.getTargetConnectionId() != null ? settings.getTargetConnectionId() : settings.getConnectionId();
            MongoCollection<Document> from = JobOperations.connection(sourceConnectionId)
                    .getDatabase(sourceDatabase).getCollection(sourceCollection);
            MongoCollection<Document> to = JobOperations.connection(targetId)
                    .getDatabase(targetDatabase).getCollection(targetCollection);
            // The target is dropped before anything is read, so every run replaces the whole
            // target collection with the masked copy.
            to.drop();
            MongoCursor<Document> documents = from.find().iterator();
            // The supplier returns null once the cursor is exhausted, which ends the batching; the
            // cancel check and the progress callback are passed along with it.
            long count = JobOperations.insertInBatches(to, () -> {
                if (!documents.hasNext()) {
                    return null;
                }
                Document document = documents.next();
                // Fields are added before the rules run, so a rule can act on an added field: a
                // null rule keeps it null, and a hash rule stores the hash of the text null.
                addedFields.forEach(field -> add(document, field));
                // Rules run in insertion order, so removing a field before a rule on one of its
                // nested paths leaves that later rule nothing to change.
                rules.forEach((field, method) -> mask(document, field, method));
                return document;
            }, cancelled::get, n -> operation.setMessage(n + " document(s) masked"));
            operation.setMessage("Masked " + count + " document(s) into " + targetDatabase + "." + targetCollection);
        });
    }

    /** Puts the field at the dotted path (null) into the document when it lacks it. */
    private static void add(Document document, String path) {
        // Example: path a.b.c splits at the first dot, recurses into the document under a with
        // b.c, then into b with c; if any step is missing or not an embedded document, such as an
        // array, nothing is added.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            if (document.get(path.substring(0, dot)) instanceof Document nested) {
                add(nested, path.substring(dot + 1));
            }
            return;
        }
        if (!document.containsKey(path)) {
            document.put(path, null);
        }
    }

    /** Applies the method to the field at the dotted path; missing fields are left alone. */
    private static void mask(Document document, String path, String method) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            if (document.get(path.substring(0, dot)) instanceof Document nested) {
                mask(nested, path.substring(dot + 1), method);
            }
            return;
        }
        if (!document.containsKey(path)) {
            return;
        }
        // Example: with field ssn holding 123, hash stores the 64-character hex SHA-256 of the
        // text 123, null keeps the key with a null value, remove deletes the key, and any other
        // method stores three asterisks.
        switch (method) {
            case REMOVE -> document.remove(path);
            // Values are hashed by their String.valueOf text, so the number 123 and the string 123
            // get the same hash.
            case HASH -> document.put(path, hash(String.valueOf(document.get(path))));
            case NULL -> document.put(path, null);
            default -> document.put(path, "***");
        }
    }

    private static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so its absence is reported as an unchecked
            // error rather than handled.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "DataMaskingTask");
    }
}

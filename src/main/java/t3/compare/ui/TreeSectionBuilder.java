/*
 * Starts comparison runs and compares the documents of one collection pair. start and
 * runComparisons resolve the connections and a progress job, then openAll gives each pair its own
 * row object, a child operation and a results tab, and starts that tab's view. Views call register
 * and unregister, so close can cancel the ones still running. The static compare counts both
 * sides, then reads them into maps keyed by _id while grouping ids by their normalized key-field
 * values. It then pairs source and target ids within each group by position and judges each pair
 * through a field-tree comparison. Progress and status go to the listener, and a runtime failure
 * is recorded on the result instead of being thrown.
 */
package t3.compare.ui;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.pmw.tinylog.Logger;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import app.compare.ui.CompareResultsView;
import app.eldanex.gui.AppWindow;
import app.evnorio.DiffRecord;
import app.evnorio.DiffResult;
import app.evnorio.DiffRowBase;
import app.evnorio.FieldFilter;
import app.evnorio.FieldFilters;
import app.evnorio.KeyGroup;
import app.utils.connman.ActiveConnection;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import app.utils.document.SyncState;
import org.apache.commons.math3.util.Pair;
import t3.compare.FieldResolver;
import t3.compare.ProgressListener2;
import t3.compare.model.MatchType;
import t3.utils.command.CommandBuilder;
import t3.utils.operations.Operation;
import t3.utils.progress.ProgressJob;
import t3.utils.progress.ProgressMode;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.ProgressHost;
import t3.utils.swt.tabs.TabContainer;

/**
 * The comparison runner of Data Compare &amp; Sync, shared by the window's compare tabs and compare tasks: runs
 * every collection pair of a comparison set in a results tab of its own, listed as a job in the operations list,
 * and compares one pair's documents (matched on _id or on chosen fields).
 */
public class TreeSectionBuilder {

    /**
     * Views with a comparison in progress. The list is copy-on-write, so the loop in close walks a
     * snapshot that register or unregister calls made meanwhile cannot disturb.
     */
    private final List<CompareResultsView> running = new CopyOnWriteArrayList<>();

    /**
     * Runs the pairs of a compare tab with the tab's open connections; each pair opens a results tab. Pairs whose
     * connections are not open are skipped.
     */
    public void start(List sources, List targets, ComparisonDefinition set, ProgressHost host) {
        // The compare tab's lists are passed on as they are, so their elements must already be
        // Connection objects, because find casts each one. Results tabs are always brought to the
        // front here.
        ProgressJob job = host.newJob("Data Compare & Sync");
        openAll(sources, targets, set, AppWindow.getInstance().getTabFolder(), true, job);
    }

    /**
     * Runs the pairs of a compare task with the connections opened for it, in results tabs of the folder. The task's
     * job (listed under the task name) follows the comparisons.
     *
     * @param select whether the results tabs are brought to the front
     */
    public void runComparisons(List sources, List targets, ComparisonDefinition set,
            t3.utils.swt.tabs.Connection folder, boolean select, String name, Instant startedAt) {
        // Task connections arrive wrapped as ActiveConnection. Unwrapping them gives openAll the
        // same kind of Connection lists that start passes, so find can match them on connection
        // id.
        List<Connection> sourceConnections = new ArrayList<>();
        for (Object source : sources) {
            sourceConnections.add(((ActiveConnection) source).getConnection());
        }
        List<Connection> targetConnections = new ArrayList<>();
        for (Object target : targets) {
            targetConnections.add(((ActiveConnection) target).getConnection());
        }
        // A job the task already listed for itself is reused, so the comparisons appear as its
        // children. Otherwise a new job reports progress as the number of finished children, with
        // a prefix made of the task name and start instant.
        ProgressJob job = findTaskJob(name);
        if (job == null) {
            job = AppWindow.getInstance().getJobRunner().builder().title("Data Compare & Sync - " + name)
                    .mode(ProgressMode.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN).prefix(name + "@" + startedAt + " ").build();
        }
        // A null or disposed folder falls back to the main window's tab folder.
        openAll(sourceConnections, targetConnections, set,
                folder == null || folder.isDisposed() ? AppWindow.getInstance().getTabFolder() : folder, select, job);
    }

    /** The job a task run listed for itself (its children's prefix starts with the task name), or null. */
    private static ProgressJob findTaskJob(String name) {
        // Only an unfinished job with no children yet and a prefix starting with name + "@"
        // qualifies. A task named "nightly" matches the prefix "nightly@..." but not
        // "nightly2@...". If several jobs qualify, the last one in job-runner order wins, because
        // the loop keeps overwriting found.
        ProgressJob found = null;
        for (Operation operation : AppWindow.getInstance().getJobRunner().getJobs()) {
            if (operation instanceof ProgressJob job && !job.isFinished() && job.getChildren().isEmpty()
                    && job.getPrefix().startsWith(name + "@")) {
                found = job;
            }
        }
        return found;
    }

    private void openAll(List sources, List targets, ComparisonDefinition set, t3.utils.swt.tabs.Connection folder,
            boolean select, ProgressJob job) {
        int opened = 0;
        for (Object pair : set.getPairs()) {
            DiffRowBase row = (DiffRowBase) pair;
            Connection source = find(sources, row.getSourceRecord());
            Connection target = find(targets, row.getTargetRecord());
            if (source == null || target == null) {
                Logger.warn("Skipping comparison {} -> {}: its connection is not open", row.getSourceRecord(), row.getTargetRecord());
                continue;
            }
            // Builds a new DiffRowBase from copies of both records and new FieldFilters built from
            // the pair's filter lists, so the view works on its own row object and not on the one
            // held by the comparison set.
            DiffRowBase copy = new DiffRowBase(row.getSourceRecord().copy(), row.getTargetRecord().copy(),
                    row.matchAllFields(), new FieldFilters(row.matchFields()), row.mode(),
                    new FieldFilters(row.ignoredFields()), new FieldFilters(row.specificFields()), row.batchSize(),
                    row.treatNumbersEqually(), row.compareFloatsWithTolerance(), row.floatTolerance(),
                    row.treatNullAsMissing());
            String title = row.getSourceRecord() + " \u2192 " + row.getTargetRecord();
            // Each pair becomes one child operation of the job, titled "source → target".
            Operation operation = job.newChild(title);
            TabContainer container = folder.getActiveContainer();
            ClosableTab tab = folder.addTab(container, -1, false);
            tab.setShowClose(true);
            CompareResultsView view = new CompareResultsView(tab.getParent(), tab, copy, source, target, this, operation);
            tab.setText("Compare: " + title);
            tab.setControl(view);
            // When select is false, only the first opened tab is attached, so a background task
            // still shows one results tab. opened counts started pairs, not loop passes, so
            // skipped pairs at the front do not stop this.
            if (select || opened == 0) {
                folder.attachTab(tab);
            }
            opened++;
            // The comparison starts only after the tab is titled, filled and possibly attached.
            view.startComparison();
        }
        // This also covers an empty pair list, so a run that started nothing still gives its job a
        // reason.
        if (opened == 0) {
            job.fail("No comparison could be started: the connections of its collection pairs are not open");
        }
    }

    /**
     * Linear search that returns the first connection whose id equals the record's connection id,
     * or null when that connection is not among those open. Objects.equals treats two null ids as
     * equal.
     */
    private static Connection find(List connections, DiffRecord record) {
        for (Object connection : connections) {
            if (Objects.equals(((Connection) connection).getId(), record.getConnectionId())) {
                return (Connection) connection;
            }
        }
        return null;
    }

    /** A results view started its comparison. */
    public void register(CompareResultsView view) {
        running.add(view);
    }

    /** A results view ended its comparison or closed. */
    public void unregister(CompareResultsView view) {
        running.remove(view);
    }

    /** Cancels every comparison still running. */
    public void close() {
        // Each view is asked to cancel; a view that unregisters while this runs does not affect
        // the snapshot being walked.
        for (CompareResultsView view : running) {
            view.cancelComparison();
        }
    }

    // ------------------------------------------------------------------ comparing one pair

    /**
     * Compares the documents of one pair: reads both sides (with their queries), matches documents on _id or on the
     * pair's match fields, and sorts every key into identical, different, only in source or only in target.
     * Stops early when cancelled; the result then holds what was compared so far.
     */
    public static DiffResult compare(DiffResult result, Connection source, Connection target, ProgressListener2 listener,
            BooleanSupplier cancelled) {
        DiffRowBase row = result.getDiffRow();
        // onStart is called before the try block and onFinish after it, so a listener always
        // receives both, even when the comparison fails.
        listener.onStart();
        try {
            DiffRecord src = row.getSourceRecord();
            DiffRecord tgt = row.getTargetRecord();
            MongoCollection<Document> sourceCollection = source.getDatabase(src.getDatabase()).getCollection(src.getCollection());
            MongoCollection<Document> targetCollection = target.getDatabase(tgt.getDatabase()).getCollection(tgt.getCollection());
            // An invalid filter query throws here, and the catch below turns that into the
            // result's error.
            Document sourceFilter = Document.parse(src.getFilterQuery());
            Document targetFilter = Document.parse(tgt.getFilterQuery());

            listener.onStatus("Counting documents");
            long sourceCount = sourceCollection.countDocuments(sourceFilter);
            long targetCount = targetCollection.countDocuments(targetFilter);
            // These counts become the progress total. Documents added or removed between counting
            // and reading make the final count differ from total.
            result.setDocumentCounts(sourceCount, targetCount);
            listener.onDocumentCounts(sourceCount, targetCount);

            List<String> keyFields = keyFields(row);
            // Groups are keyed by the list of normalized key values. Insertion order is kept, so
            // groups first seen on the source come first, followed by keys found only on the
            // target.
            Map<List<Object>, KeyGroup> groups = new LinkedHashMap<>();
            Map<Object, Document> sourceDocs = new LinkedHashMap<>();
            Map<Object, Document> targetDocs = new LinkedHashMap<>();
            long total = sourceCount + targetCount;
            // A one-element array lets both read calls advance one shared counter, so progress
            // runs from 0 to sourceCount + targetCount across the two sides.
            long[] done = {0};

            listener.onStatus("Reading source documents");
            read(find(sourceCollection, sourceFilter, src, row), keyFields, row, groups, sourceDocs, true, listener,
                    cancelled, done, total);
            listener.onStatus("Reading target documents");
            read(find(targetCollection, targetFilter, tgt, row), keyFields, row, groups, targetDocs, false, listener,
                    cancelled, done, total);

            listener.onStatus("Comparing documents");
            FieldFilters excluded = excludedFields(row);
            // Cancellation is checked once per group. A break skips the remaining groups, but the
            // ambiguity count and onFinish still run on the partial result.
            for (KeyGroup group : groups.values()) {
                if (cancelled.getAsBoolean()) {
                    break;
                }
                List<Object> sourceKeys = new ArrayList<>(group.getSourceKeys());
                List<Object> targetKeys = new ArrayList<>(group.getTargetKeys());
                // Ids pair up by position within a group. With source ids [a, b, c] and target ids
                // [x] under one key, a is compared with x and b and c become source-only. When
                // matching on _id, each side normally contributes at most one id per group.
                int paired = Math.min(sourceKeys.size(), targetKeys.size());
                for (int i = 0; i < paired; i++) {
                    Object sourceId = sourceKeys.get(i);
                    Object targetId = targetKeys.get(i);
                    if (same(sourceDocs.get(sourceId), targetDocs.get(targetId), row, excluded)) {
                        result.addIdentical(sourceId, targetId);
                    } else {
                        result.addDiffering(sourceId, targetId);
                    }
                }
                for (int i = paired; i < sourceKeys.size(); i++) {
                    result.addSourceOnly(sourceKeys.get(i));
                }
                for (int i = paired; i < targetKeys.size(); i++) {
                    result.addTargetOnly(targetKeys.get(i));
                }
            }
            // The two ambiguity figures come back as an untyped Pair and are cast to Integer
            // before being stored.
            Pair ambiguous = KeyGroup.countAmbiguous(groups.values());
            result.setAmbiguous((Integer) ambiguous.getFirst(), (Integer) ambiguous.getSecond());
            listener.onStatus(cancelled.getAsBoolean() ? "Comparison cancelled" : "Comparison finished");
        } catch (RuntimeException e) {
            Logger.error(e, "Comparing {} with {} failed", row.getSourceRecord(), row.getTargetRecord());
            result.setError(e.getMessage() != null ? e.getMessage() : e.toString());
            listener.onStatus("Comparison failed: " + result.getError());
        }
        // The cancelled flag is read again here, so a cancel that arrives after the loops still
        // marks the run as cancelled.
        listener.onFinish(result, cancelled.getAsBoolean());
        return result;
    }

    /** Fields left out of comparing matched documents: _id when documents are matched on other fields. */
    public static FieldFilters excludedFields(DiffRowBase row) {
        FieldFilters excluded = new FieldFilters();
        // When matching on other fields, matched documents usually have different _id values, so
        // _id is left out of the comparison. With match fields ["email"] the filters hold _id;
        // with none they stay empty.
        if (!keyFields(row).equals(List.of("_id"))) {
            excluded.add(new FieldFilter("_id", MatchType.EXACT_PATH));
        }
        return excluded;
    }

    /** The fields documents are matched on: _id unless the pair names others. */
    public static List<String> keyFields(DiffRowBase row) {
        List<String> names = new ArrayList<>();
        // Match fields count only when matchAllFields is false. Null or blank names are dropped,
        // so the names ["", " "] fall back to ["_id"].
        if (!row.matchAllFields() && row.matchFields() != null) {
            for (Object filter : row.matchFields()) {
                String name = ((FieldFilter) filter).fieldName;
                if (name != null && !name.isBlank()) {
                    names.add(name);
                }
            }
        }
        return names.isEmpty() ? List.of("_id") : names;
    }

    private static FindIterable<Document> find(MongoCollection<Document> collection, Document filter, DiffRecord record,
            DiffRowBase row) {
        // _id is removed from the projection because read needs it as the map key. {"a": 1, "_id":
        // 0} becomes {"a": 1}. {"_id": 0} becomes empty, and then no projection is applied at all,
        // so whole documents are returned.
        FindIterable<Document> found = collection.find(filter);
        Document projection = Document.parse(record.getProjection());
        if (!projection.isEmpty()) {
            projection.remove("_id");
            if (!projection.isEmpty()) {
                found = found.projection(projection);
            }
        }
        // A batch size of zero or less leaves the cursor at the server default.
        if (row.batchSize() > 0) {
            found = found.batchSize(row.batchSize());
        }
        return found;
    }

    private static void read(FindIterable<Document> documents, List<String> keyFields, DiffRowBase row,
            Map<List<Object>, KeyGroup> groups, Map<Object, Document> byId, boolean source, ProgressListener2 listener,
            BooleanSupplier cancelled, long[] done, long total) {
        for (Document document : documents) {
            // A cancel leaves the maps holding the documents read so far.
            if (cancelled.getAsBoolean()) {
                return;
            }
            Object id = document.get("_id");
            byId.put(id, document);
            List<Object> key = new ArrayList<>();
            // values keeps the raw key values used to label the group; only the first document
            // with a given key creates the group, so later documents do not change its label.
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : keyFields) {
                Object value = valueAt(document, field);
                values.put(field, value);
                key.add(normalize(value, row));
            }
            KeyGroup group = groups.computeIfAbsent(key, k -> new KeyGroup(values));
            (source ? group.getSourceKeys() : group.getTargetKeys()).add(id);
            done[0]++;
            // Progress is reported every 100 documents and at the last counted document. If the
            // count was off, the last report may not fire.
            if (done[0] % 100 == 0 || done[0] == total) {
                listener.onProgress(done[0], total);
            }
        }
    }

    /** The value at a dotted path of the document, or null. */
    private static Object valueAt(Document document, String path) {
        // Each dotted segment descends one level into a Map, which a BSON Document is. Lists are
        // not walked into. With {a: {b: 5}}, "a.b" yields 5 and "a.b.c" yields null, so a missing
        // field and an explicit null fall into the same group.
        Object current = document;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    /** Numbers of any BSON type compare by value when the pair treats numbers equally. */
    private static Object normalize(Object value, DiffRowBase row) {
        // With the option on, Integer 1, Long 1 and Double 1.0 become BigDecimal "1", "1" and
        // "1.0", and stripTrailingZeros makes all three equal, since BigDecimal equality also
        // compares scale. NaN and infinities fail the conversion and stay as they are.
        if (row.treatNumbersEqually() && (value instanceof Number || value instanceof Decimal128)) {
            try {
                BigDecimal decimal = value instanceof Decimal128 d ? d.bigDecimalValue() : new BigDecimal(value.toString());
                return decimal.stripTrailingZeros();
            } catch (RuntimeException e) {
                return value;
            }
        }
        // Arrays compare by identity, while ByteBuffer compares contents, so binary keys with the
        // same bytes land in the same group.
        if (value instanceof byte[] bytes) {
            return java.nio.ByteBuffer.wrap(bytes);
        }
        return value;
    }

    private static boolean same(Document source, Document target, DiffRowBase row, FieldFilters excluded) {
        // Two missing documents count as the same; one missing document counts as different.
        if (source == null || target == null) {
            return source == target;
        }
        DocumentField sourceTree = CommandBuilder.fromDocument(source);
        DocumentField targetTree = CommandBuilder.fromDocument(target);
        // FieldResolver marks both trees using the row's rules and the excluded fields. The
        // verdict is read from the source root's state.
        new FieldResolver(row).resolveFields(sourceTree, targetTree, excluded);
        return sourceTree.getComparison() == SyncState.IDENTICAL;
    }
}

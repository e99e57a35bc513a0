/*
 * Holds a reschema task's settings in saved form, rebuilds them from the task map, and runs the
 * job. execute wraps run in a cancellable operation, on the job runner or the calling thread. run
 * connects to the source and reads every document, through the optional stages. It passes each
 * document through reshape and only after the whole read drops and refills every collection
 * collected in memory. reshape applies the operations to a changing copy of each document, gives
 * each step the untouched original as well, and gathers each step's output per collection.
 */
package t3.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.eldanex.gui.transform.Operation;
import t3.eldanex.gui.transform.OperationLog;
import t3.eldanex.gui.transform.OperationType;
import t3.eldanex.gui.transform.OutputByCollection;
import t3.eldanex.gui.transform.TargetCollection;
import t3.sharing.TaskKind;
import t3.task.feature.FeatureGate;
import t3.utils.command.CommandBuilder;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tabs.TabDescriptorBase;
import task.model.ManagedJob;

/**
 * A reschema task: reads a source collection and writes its documents, reshaped by a list of transform operations
 * (add field, change type, insert relationship, extract array into a foreign collection, unwind), into a target
 * collection and the collections the operations name. The operations are kept in their saved (map) form.
 */
public class ReschemaJob extends ManagedJob {

    private UUID sourceConnectionId;
    private String sourceDatabase;
    private String sourceCollection;
    private TargetCollection target;
    /**
     * Kept as maps rather than Operation objects; getOperations restores fresh objects on each
     * call, so the saved task holds only the saved form.
     */
    private final List<Map> operations = new ArrayList<>();
    /** The stages (as JSON) the source documents go through before the operations, e.g. a $lookup. */
    private final List<String> stages = new ArrayList<>();

    public ReschemaJob(String name) {
        super(name);
    }

    protected ReschemaJob(Map map) {
        super(map);
        Object id = map.get("sourceConnectionId");
        // The id is saved as a string; a malformed value makes UUID.fromString throw from this
        // constructor.
        sourceConnectionId = id == null ? null : UUID.fromString(id.toString());
        sourceDatabase = (String) map.get("sourceDatabase");
        sourceCollection = (String) map.get("sourceCollection");
        // A missing or non-map target leaves the task without one, which confirmExecution and run
        // then reject.
        target = map.get("target") instanceof Map saved ? TargetCollection.fromMap(saved) : null;
        if (map.get("operations") instanceof List saved) {
            // Each element is cast, so a saved operation that is not a map throws
            // ClassCastException here.
            saved.forEach(operation -> operations.add((Map) operation));
        }
        if (map.get("stages") instanceof List saved) {
            saved.forEach(stage -> stages.add((String) stage));
        }
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public String getSourceDatabase() {
        return sourceDatabase;
    }

    public String getSourceCollection() {
        return sourceCollection;
    }

    public void setSource(UUID connectionId, String database, String collection) {
        this.sourceConnectionId = connectionId;
        this.sourceDatabase = database;
        this.sourceCollection = collection;
    }

    /** The collection the reshaped documents go to; operations may write to further collections. */
    public TargetCollection getTarget() {
        return target;
    }

    public void setTarget(TargetCollection target) {
        this.target = target;
    }

    /** The operations, in the order they run. */
    public List<Operation> getOperations() {
        List<Operation> list = new ArrayList<>();
        for (Map saved : operations) {
            // An operation that restore cannot rebuild comes back as null and is silently left
            // out, so the list can be shorter than the saved one.
            Operation operation = Operation.restore(saved);
            if (operation != null) {
                list.add(operation);
            }
        }
        return list;
    }

    public void setOperations(List<Operation> list) {
        operations.clear();
        for (Operation operation : list) {
            operations.add(operation.toMap());
        }
    }

    /** The stages the source documents go through first (e.g. a $lookup joining a related collection). */
    public List<Document> getStages() {
        // Stages are stored as JSON strings and parsed anew on every call.
        return stages.stream().map(Document::parse).toList();
    }

    public void setStages(List<Document> list) {
        stages.clear();
        list.forEach(stage -> stages.add(stage.toJson()));
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("sourceConnectionId", sourceConnectionId == null ? null : sourceConnectionId.toString());
        map.put("sourceDatabase", sourceDatabase);
        map.put("sourceCollection", sourceCollection);
        map.put("target", target == null ? null : target.toMap());
        // Copies go into the map, so later changes to this task do not alter a map already handed
        // out.
        map.put("operations", new ArrayList<>(operations));
        map.put("stages", new ArrayList<>(stages));
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        Map map = toMap();
        // The id is removed so the copy is not built with this task's id.
        map.remove("id");
        return new ReschemaJob(map);
    }

    @Override
    public ManagedJob getSource() {
        // A task with no source of its own reports itself.
        return super.getSource() != null ? super.getSource() : this;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.RESCHEMA;
    }

    @Override
    public TaskKind getStatusType() {
        return getTaskType();
    }

    @Override
    public String getDescription() {
        StringBuilder text = new StringBuilder("Reschema " + sourceDatabase + "." + sourceCollection + " into "
                + (target == null ? "?" : target.getDisplayName()));
        for (Operation operation : getOperations()) {
            text.append("\n- ").append(operation.getDescription());
        }
        return text.toString();
    }

    @Override
    public List getConnectionIds() {
        List<UUID> ids = new ArrayList<>();
        if (sourceConnectionId != null) {
            ids.add(sourceConnectionId);
        }
        // The target's connection is added only when it is set and differs from the source, so
        // source A and target A give [A], while source A and target B give [A, B].
        if (target != null && target.getConnectionId() != null && !target.getConnectionId().equals(sourceConnectionId)) {
            ids.add(target.getConnectionId());
        }
        return ids;
    }

    @Override
    public boolean confirmExecution(Shell parent) {
        // No dialog is shown; execution is allowed only once both the source and the target are
        // set.
        return sourceConnectionId != null && target != null;
    }

    @Override
    public void launchEditor(t3.utils.swt.tabs.Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openReschema(connection, this);
        }
    }

    @Override
    public void execute(boolean synchronous) {
        AtomicBoolean cancelled = new AtomicBoolean();
        // The one-element array lets the payload lambda refer to the operation it is passed to,
        // which does not exist yet when the lambda is created.
        t3.utils.operations.Operation[] holder = new t3.utils.operations.Operation[1];
        holder[0] = new t3.utils.operations.Operation("Reschema " + sourceDatabase + "." + sourceCollection, () -> {
            markStarted();
            try {
                run(holder[0], cancelled);
            } catch (RuntimeException e) {
                Logger.error(e, "Reschema failed");
                Display.getDefault().asyncExec(() -> MessageDialogs.showErrorMessage(AppWindow.getShell(), "Reschema failed",
                        e.getMessage() != null ? e.getMessage() : e.toString()));
                // The error dialog is queued on the UI thread because the payload may run on a
                // worker thread; rethrowing lets the runner see the failure as well, and
                // markFinished runs in either case.
                throw e;
            } finally {
                markFinished();
            }
        });
        // Cancelling only sets the flag; run checks it before each document.
        holder[0].setCancelHandler(() -> cancelled.set(true));
        AppWindow window = AppWindow.getInstance();
        if (synchronous || window == null) {
            // Without a main window there is no job runner, so the payload runs on the calling
            // thread, just as in synchronous mode.
            holder[0].getPayload().run();
        } else {
            window.getJobRunner().run(holder[0]);
        }
    }

    /**
     * Runs the operations over every source document and writes the results: the target collection and every
     * collection an operation writes to are emptied first.
     */
    public void run(t3.utils.operations.Operation progress, AtomicBoolean cancelled) {
        if (sourceConnectionId == null || target == null) {
            throw new IllegalStateException("Choose the source and the target collection first.");
        }
        Connection source = connect(sourceConnectionId);
        List<Operation> steps = getOperations();
        // Each restored operation is reset before the first document, so none starts with state
        // left from earlier use.
        steps.forEach(Operation::reset);
        Map<TargetCollection, List<Document>> written = new LinkedHashMap<>();
        // Seeding the target and every collection the steps name means each one is dropped below
        // even when no document reaches it; the target comes first, so it is written first.
        written.put(target, new ArrayList<>());
        for (Operation step : steps) {
            written.putIfAbsent(step.getTargetCollection(), new ArrayList<>());
            // The related collection is seeded only for EXTRACT_ARRAY steps.
            if (step.hasRelatedCollection() && step.getType() == OperationType.EXTRACT_ARRAY) {
                written.putIfAbsent(step.getRelatedCollection(), new ArrayList<>());
            }
        }
        long count = 0;
        var sourceDocuments = source.getDatabase(sourceDatabase).getCollection(sourceCollection);
        // Without stages the collection is read with a plain find; otherwise the stages run as an
        // aggregation pipeline.
        for (Document document : stages.isEmpty() ? sourceDocuments.find() : sourceDocuments.aggregate(getStages())) {
            if (cancelled.get()) {
                break;
            }
            reshape(document, steps, target, written, progress::setMessage);
            // Progress is reported every 1000 documents; after 3000 documents the message reads
            // "3000 document(s) read".
            if (++count % 1000 == 0) {
                progress.setMessage(count + " document(s) read");
            }
        }
        if (cancelled.get()) {
            // All results are held in memory until this point, and nothing has been dropped yet,
            // so a cancelled run leaves every output collection as it was.
            return;
        }
        for (Map.Entry<TargetCollection, List<Document>> entry : written.entrySet()) {
            TargetCollection collection = entry.getKey();
            // A collection without its own connection id is written on the target's connection.
            UUID connectionId = collection.getConnectionId() != null ? collection.getConnectionId() : target.getConnectionId();
            var mongo = connect(connectionId).getDatabase(collection.getCatalog()).getCollection(collection.getSchema());
            // Dropping replaces the collection's previous contents entirely.
            mongo.drop();
            // The MongoDB driver's insertMany rejects an empty list, so a collection with no
            // documents is only dropped.
            if (!entry.getValue().isEmpty()) {
                mongo.insertMany(entry.getValue());
            }
            progress.setMessage(entry.getValue().size() + " document(s) written to " + collection.getDisplayName());
        }
    }

    /**
     * Runs the steps on one document and adds what they produce to the collections' lists: the reshaped document
     * goes to the target (unless an unwind replaced it by its copies), extracted documents to their collections.
     */
    static void reshape(Document document, List<Operation> steps, TargetCollection target,
            Map<TargetCollection, List<Document>> written, OperationLog log) {
        // Two separate conversions are made: the steps change shaped, while original stays as read
        // so every step can still see the source values.
        DocumentField shaped = CommandBuilder.fromDocument(document);
        DocumentField original = CommandBuilder.fromDocument(document);
        // Identity sets keep each DocumentField object once even when several steps output it,
        // while distinct documents with equal content are all kept.
        Map<TargetCollection, Set<DocumentField>> produced = new LinkedHashMap<>();
        boolean unwound = false;
        for (Operation step : steps) {
            // an unwind copies the document without its _id (each copy gets a new one) and without the array, where
            // its ADD puts the element
            OutputByCollection output = step.apply(step.getType() != OperationType.UNWIND ? shaped
                    : without(shaped, "_id", (String) step.toMap().get("unwindPath")), original, log);
            // Once any step is an unwind, the reshaped document itself is no longer added to the
            // target; for steps [ADD, UNWIND] the target receives only what the unwind outputs.
            unwound |= step.getType() == OperationType.UNWIND;
            output.getCollectionsToDocs().forEach((collection, documents) -> documents(produced, (TargetCollection) collection)
                    .addAll((List<DocumentField>) documents));
        }
        if (!unwound) {
            documents(produced, target).add(shaped);
        }
        for (Map.Entry<TargetCollection, Set<DocumentField>> entry : produced.entrySet()) {
            for (DocumentField result : entry.getValue()) {
                // Drops the reshaped document if a step output it after an unwind, so it is not
                // written alongside its copies.
                if (unwound && result == shaped) {
                    continue;
                }
                // Collections that a step outputs to but run did not seed are added here, and they
                // are still dropped and written with the others.
                written.computeIfAbsent(entry.getKey(), c -> new ArrayList<>()).add(CommandBuilder.toDocument(result));
            }
        }
    }

    private static DocumentField without(DocumentField document, String... paths) {
        // Works on a deep copy, so shaped keeps the removed fields for the steps that follow.
        DocumentField copy = document.deepCopy();
        for (String path : paths) {
            FieldNode field = copy.resolve(path);
            // A path that does not resolve, or a field whose parent is not an object, is left in
            // place.
            if (field != null && field.getParent() instanceof ObjectField parent) {
                parent.remove(field);
            }
        }
        return copy;
    }

    private static Set<DocumentField> documents(Map<TargetCollection, Set<DocumentField>> produced, TargetCollection collection) {
        // Gives each collection its identity set on first use.
        return produced.computeIfAbsent(collection, c -> Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static Connection connect(UUID id) {
        for (Connection open : ConnectionManager.getInstance().listConnections()) {
            // An open, connected connection with the same id is reused; a new one is opened from
            // the saved config only when none is found.
            if (open.getId().equals(id) && open.isConnected()) {
                return open;
            }
        }
        ConnectionConfig config = ConnectionManager.getInstance().getConnection(id);
        if (config == null) {
            // Raised when the task names a connection that is no longer configured; when run
            // through execute, this message is shown to the user.
            throw new IllegalStateException("The connection of this task no longer exists.");
        }
        try {
            return ConnectionManager.getInstance().connectTo(config, null, null);
        } catch (Exception e) {
            Logger.error(e, "Could not connect for reschema");
            // Connection failures are rethrown as IllegalStateException with the connection's
            // name, so execute's RuntimeException handling logs them and shows them.
            throw new IllegalStateException("Could not connect to " + config.getName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public TabDescriptorBase createPresenter() {
        ReschemaJob job = this;
        return new TabDescriptorBase() {
            {
                put("taskId", job.getId().toString());
                put("name", job.getName());
                put("taskType", FeatureGate.RESCHEMA.name());
            }

            @Override
            public String getType() {
                return "ReschemaTask";
            }
        };
    }
}

/*
 * Holds one masking unit's target, source pair, field tree, log and current masking action, and
 * tells registered listeners after most changes. The masked fields are not stored directly but
 * read from the action's getMaskers, so FieldMaskingAction execute and undo change them by calling
 * setAction. load and toMap convert the unit to and from a map holding catalog, schema, an
 * optional connectionId string and a maskedFields list of FieldMask maps.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.utils.DataListener;

/**
 * A data masking unit: the target it masks for (connection, database and collection), the masked
 * fields set by its last masking change, and the listeners told when either changes. Import tabs
 * keep one per source; it is saved with the tab or task as a map.
 */
public class TabState {

    private final TargetSettings targetSettings;
    private String catalog;
    private String schema;
    /**
     * Null until load finds masked fields, applyDefaults runs or setAction is called. clearChanges
     * sets it back to null.
     */
    private UndoableAction action;
    /**
     * Set by setAction and restoreState and cleared only by clearChanges; load, apply and
     * applyDefaults leave it as it is.
     */
    private boolean dirty;
    /**
     * Copy-on-write, so a listener may add or remove listeners while fireChanged is iterating.
     */
    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();
    private String sourceCatalog;
    private String sourceSchema;
    private final TargetModel targetModel = new TargetModel();
    private final MaskingLog log = new MaskingLog();

    /** A database (catalog) and collection (schema) pair, e.g. the default target or the source. */
    public static final class Defaults {

        private final String catalog;
        private final String schema;

        /**
         * Package-private, so only TabState builds these. The source pair holds nulls until
         * setSource is called.
         */
        Defaults(String catalog, String schema) {
            this.catalog = catalog;
            this.schema = schema;
        }

        public String getDefaultCatalog() {
            return catalog;
        }

        public String getDefaultSchema() {
            return schema;
        }
    }

    private TabState(TargetSettings targetSettings, String catalog, String schema) {
        // A null settings object is replaced, so load and apply can write the connection id
        // without a null check.
        this.targetSettings = targetSettings == null ? new TargetSettings() : targetSettings;
        this.catalog = catalog;
        this.schema = schema;
    }

    /**
     * A unit without masked fields for the given database (catalog) and collection (schema).
     */
    public static TabState create(TargetSettings targetSettings, String catalog, String schema) {
        return new TabState(targetSettings, catalog, schema);
    }

    /**
     * Rebuilds a unit written by {@link #toMap()}; a null map gives an empty unit.
     */
    public static TabState load(TargetSettings targetSettings, Map map) {
        if (map == null) {
            // A null map gives empty strings, while a map without these keys gives a null catalog
            // and schema.
            return create(targetSettings, "", "");
        }
        TabState state = create(targetSettings, (String) map.get("catalog"), (String) map.get("schema"));
        Object connectionId = map.get("connectionId");
        if (connectionId != null) {
            // toMap stores the id as its string form. A string that is not a UUID makes
            // UUID.fromString throw.
            state.targetSettings.setConnectionId(UUID.fromString(connectionId.toString()));
        }
        Object fields = map.get("maskedFields");
        // An empty or absent list leaves the action null, so a unit saved with no masks loads as
        // one that never had any.
        if (fields instanceof List<?> list && !list.isEmpty()) {
            List<FieldMask> masks = new ArrayList<>();
            for (Object field : list) {
                masks.add(FieldMask.fromMap((Map<?, ?>) field));
            }
            // Set directly rather than through setAction, so the loaded unit starts not dirty and
            // no listener is told. Undoing this action gives an empty list.
            state.action = new FieldMaskingAction(state, List.of(), masks);
        }
        return state;
    }

    public static TabState restore(TargetSettings targetSettings, Map map) {
        return load(targetSettings, map);
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("catalog", catalog);
        map.put("schema", schema);
        if (targetSettings.getConnectionId() != null) {
            map.put("connectionId", targetSettings.getConnectionId().toString());
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        // maskedFields is always written, as an empty list when there is no action, and load
        // treats that the same as a missing list.
        for (Object mask : getMaskedFieldList()) {
            fields.add(((FieldMask) mask).toMap());
        }
        map.put("maskedFields", fields);
        return map;
    }

    public TargetSettings getTargetSettings() {
        return targetSettings;
    }

    /** The database the masked documents are written to. */
    public String getCatalog() {
        return catalog;
    }

    /** The collection the masked documents are written to. */
    public String getSchema() {
        return schema;
    }

    /** The target database and collection. */
    public Defaults getDefaults() {
        return new Defaults(catalog, schema);
    }

    /** The database and collection the documents are read from. */
    public Defaults getSourceDefaults() {
        return new Defaults(sourceCatalog, sourceSchema);
    }

    public void setSource(String catalog, String schema) {
        this.sourceCatalog = catalog;
        this.sourceSchema = schema;
    }

    /** The fields of the masked documents and what is done with each. */
    public TargetModel getTargetModel() {
        return targetModel;
    }

    /** Puts back a state of the fields taken with {@link TargetModel#snapshot()}. */
    public void restoreState(Object state) {
        targetModel.restore(state);
        // The model is changed in place, so anyone holding the result of getTargetModel sees the
        // restored fields.
        dirty = true;
        fireChanged();
    }

    /** The log of the changes made to the unit. */
    public MaskingLog getLogPanel() {
        return log;
    }

    /** Same as {@link #apply(TargetChangeCommand)}. */
    public void applyCommand(TargetChangeCommand command) {
        apply(command);
    }

    /**
     * Points the unit at another target; the masked fields stay.
     */
    public void apply(TargetChangeCommand command) {
        catalog = command.getCatalog();
        schema = command.getSchema();
        // The same connection id goes to both settings fields. Listeners are not told of this
        // change, and dirty stays unchanged.
        targetSettings.setConnectionId(command.getConnectionId());
        targetSettings.setTargetConnectionId(command.getConnectionId());
    }

    // The last masking change (under the names its callers use); null while nothing is masked.

    public UndoableAction getAction() {
        return action;
    }

    public UndoableAction getMaskingRules() {
        return action;
    }

    public UndoableAction getMaskingSettings() {
        return action;
    }

    public UndoableAction rules() {
        return action;
    }

    public UndoableAction getUndoableAction() {
        return action;
    }

    /**
     * Makes the change the unit's current one and tells the listeners.
     */
    public void setAction(UndoableAction action) {
        this.action = action;
        dirty = true;
        fireChanged();
    }

    /**
     * The masked fields ({@link FieldMask}) in force; empty while nothing is masked.
     */
    public List getMaskedFieldList() {
        // For a FieldMaskingAction this is a fresh copy of its after list.
        return action == null ? List.of() : action.getMaskers();
    }

    /**
     * Starts a unit that has no masking change yet with an empty list of masked fields.
     */
    public void applyDefaults() {
        if (action == null) {
            // Listeners are told, but dirty is not set.
            action = new FieldMaskingAction(this, List.of(), List.of());
            fireChanged();
        }
    }

    /**
     * Drops the masked fields, e.g. because the source they were chosen from was replaced.
     */
    public void clearChanges() {
        if (action != null) {
            action = null;
            // Dropping the changes also clears dirty, and nothing happens when there was no
            // action.
            dirty = false;
            fireChanged();
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void addListener(DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DataListener listener) {
        listeners.remove(listener);
    }

    private void fireChanged() {
        for (DataListener listener : listeners) {
            listener.onDataChanged(this);
        }
    }
}

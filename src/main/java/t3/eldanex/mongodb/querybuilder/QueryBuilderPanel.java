/*
 * Holds a visual editor for a MongoDB find query and keeps it in step with query text in both
 * directions. The toolbar, condition groups, projection box and sort container are built with the
 * callbacks object, which wraps this panel. fireChanged renders the three parts as JSON text for
 * the consumers, but only while listening is on. The other way, applyQuery parses filter,
 * projection and sort Documents back into rows, subgroups and sort items, and differsFrom tells
 * whether that is needed. applySample feeds the field-name proposals, and saveState stores the
 * root group, the sort and the projection maps.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bson.BsonRegularExpression;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import app.utils.ColumnType;
import app.utils.QueryBuilderDescriptor;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.io.JsonRenderer;
import t3.utils.swt.BooleanOption;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The visual query builder: a Query section (a root group of condition rows and nested groups), a
 * Projection section and a Sort section, one above the other in a scrolled area. Every change is
 * written as filter, projection and sort text to the consumers given (the query bar of a collection
 * tab) while the panel is listening; Run also runs the query.
 */
public class QueryBuilderPanel extends Composite implements Persistable {

    /** Told of every change of the builder's query. */
    public interface QueryChangeListener {
        void queryChanged();
    }

    /** Width of the labels that join the members of a group. */
    private static final int LABEL_WIDTH = 40;

    /**
     * Initialised with the field, before the constructor body runs, so it already exists when the
     * toolbar and sections are built with it.
     */
    final QueryBuilderCallbacks callbacks = new QueryBuilderCallbacksImpl(this);
    private final ScrolledComposite scroller;
    private final Composite content;
    private final Toolbar toolbar;
    private final BuilderSection filterBox;
    private final BuilderSection projectionBoxSection;
    private final BuilderSection sortBox;
    /** The outermost group of conditions. */
    QueryGroup rootGroup;
    /** The section of the conditions, as the tracking settings know it. */
    final BuilderSection filterContainer;
    public final SortContainer sortContainer;
    final ProjectionBox projectionBox;
    Runnable resetAction = () -> redraw();
    QueryChangeListener changeListener;
    MemberKind trackingMode;
    /**
     * Empty until applySample replaces it with the sample's field paths.
     */
    String[] fieldNames = new String[0];
    /** Paths of the array fields (offered for element matches). */
    String[] operatorNames = new String[0];
    /** Array path to the paths of fields inside its elements. */
    Map valueMap = new HashMap<>();
    int maxItems = LABEL_WIDTH;

    private Consumer<String> filterConsumer;
    private Consumer<String> sortConsumer;
    private Consumer<String> projectionConsumer;
    private Runnable runAction;
    /**
     * Starts on. When it is off, fireChanged still updates the Run button but writes no text, and
     * refresh turns it on only for the duration of its own write.
     */
    private boolean listening = true;

    protected QueryBuilderPanel(Composite parent, Consumer<String> filterConsumer, Consumer<String> sortConsumer,
                                Consumer<String> projectionConsumer, Runnable runAction) {
        super(parent, SWT.NONE);
        this.filterConsumer = filterConsumer;
        this.sortConsumer = sortConsumer;
        this.projectionConsumer = projectionConsumer;
        this.runAction = runAction;
        setLayout(GridLayoutBuilder.builder().numColumns(1).margins(0, 0).spacing(0, 0).build());

        toolbar = new Toolbar(this, callbacks);
        toolbar.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        scroller = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
        scroller.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        // Both expand flags, with setMinSize in updateLayout, make the content fill the viewport
        // and scroll only when the viewport is smaller than the computed size.
        scroller.setExpandHorizontal(true);
        scroller.setExpandVertical(true);
        content = new Composite(scroller, SWT.NONE);
        content.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        content.setLayout(GridLayoutBuilder.builder().numColumns(1).margins(5, 5).spacing(0, 8).build());
        scroller.setContent(content);
        // The min size depends on the client width, so it is recomputed on each resize.
        scroller.addListener(SWT.Resize, e -> updateLayout());

        filterBox = new BuilderSection(content, "Query");
        filterContainer = filterBox;
        rootGroup = QueryGroup.create(filterBox.body, null, CollectionInfo.AND, callbacks, filterBox.includeAll);
        rootGroup.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // Any include state other than FALSE includes the conditions; the group then refreshes its
        // include state.
        filterBox.includeAll.onChange(state -> {
            rootGroup.setIncluded(state != ColumnType.FALSE);
            rootGroup.updateIncludeState();
        });
        filterBox.setContent(rootGroup);

        projectionBoxSection = new BuilderSection(content, "Projection");
        projectionBox = new ProjectionBox(projectionBoxSection.body, callbacks, projectionBoxSection.includeAll);
        projectionBox.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        projectionBoxSection.includeAll.onChange(state -> projectionBox.setAllSelected(state != ColumnType.FALSE));
        projectionBoxSection.setContent(projectionBox);

        sortBox = new BuilderSection(content, "Sort");
        sortContainer = SortContainer.create(sortBox.body, callbacks, sortBox.includeAll);
        sortContainer.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        sortBox.includeAll.onChange(state -> {
            sortContainer.setAllEnabled(state != ColumnType.FALSE);
            sortContainer.refreshState();
        });
        sortBox.setContent(sortContainer);
        sortBox.body.addMouseListener(new DoubleClickEditor(this));

        callbacks.applyChanges();
        rootGroup.updateInclusion();
        updateLayout();
    }

    /**
     * Restores a builder from its saved state; the consumers and run action come with the params.
     */
    @SuppressWarnings("unchecked")
    protected QueryBuilderPanel(QueryBuilderDescriptor state, ComponentParams params) {
        // A key absent from the params yields a null consumer or run action, which fireChanged and
        // refresh skip.
        this((Composite) params.get("parent"), (Consumer<String>) params.get("query"),
                (Consumer<String>) params.get("sort"), (Consumer<String>) params.get("projection"),
                (Runnable) params.get("run"));
        Object projection = state.get("projection");
        // saveState stores the projection as a list of maps; any other value under the key leaves
        // the box as the constructor built it.
        if (projection instanceof List<?> list) {
            projectionBox.fromMaps(list);
        }
    }

    public static String getSubordinateStateKey() {
        return "queryBuilder";
    }

    // ------------------------------------------------------------------ callbacks support

    /**
     * Forgets the transient drag state of all containers (hover and drop markers, pending drops),
     * e.g. when the user starts typing.
     */
    void resetContainers() {
        clearDragState(rootGroup);
        sortContainer.setDropTarget(null);
        sortContainer.setDragOver(null);
        sortContainer.clearDragHistory();
        sortContainer.redraw();
        projectionBox.setDropCandidate(null);
        projectionBox.setDragSource(null);
        projectionBox.redraw();
    }

    /**
     * Clears each group's markers and pending drop, recurses into its subgroups, and redraws the
     * group after its subgroups are done.
     */
    private static void clearDragState(QueryGroup group) {
        group.setHoverItem(null);
        group.setDropCandidate(null);
        group.setHighlightItem(null);
        group.clearPending();
        group.clearState();
        // Members mix rows and subgroups; only subgroups are descended into.
        for (Object member : group.getMembers()) {
            if (member instanceof QueryGroup sub) {
                clearDragState(sub);
            }
        }
        group.redrawAll();
    }

    /**
     * Run: writes the query into the consumers and runs it.
     */
    void refresh() {
        // Listening is forced on so Run writes the texts even while listening is off. The old
        // value is put back even if a consumer throws, and the run action comes after the texts
        // are written.
        boolean wasListening = listening;
        listening = true;
        try {
            fireChanged();
        } finally {
            listening = wasListening;
        }
        if (runAction != null) {
            runAction.run();
        }
    }

    List getSortContainers() {
        return List.of(sortContainer);
    }

    List getFieldContainers() {
        return List.of(projectionBox);
    }

    List getConditionContainers() {
        return List.of(filterContainer);
    }

    /** Switches the insertion marks shown while dragging on or off for the containers. */
    void applyTracking(List containers, boolean enabled) {
        // Containers of any other type are ignored.
        for (Object container : containers) {
            if (container instanceof SortContainer sort) {
                sort.setTrackingEnabled(enabled);
            } else if (container instanceof ProjectionBox projection) {
                projection.setTrackingEnabled(enabled);
            } else if (container instanceof BuilderSection section) {
                section.setTrackingEnabled(enabled);
            }
        }
    }

    /**
     * The query changed: the Run button follows the validity of the values, and while listening the
     * texts go to the consumers.
     */
    void fireChanged() {
        // Calls that arrive while the panel is still being built, before rootGroup and
        // sortContainer are set, or after disposal, do nothing.
        if (isDisposed() || rootGroup == null || rootGroup.isDisposed() || sortContainer == null) {
            return;
        }
        rootGroup.updateRunButton();
        if (!listening) {
            return;
        }
        if (filterConsumer != null) {
            filterConsumer.accept(getFilterText());
        }
        if (projectionConsumer != null) {
            projectionConsumer.accept(getProjectionText());
        }
        if (sortConsumer != null) {
            sortConsumer.accept(getSortText());
        }
    }

    /** Lays the sections out again and resizes the scrolled area to them. */
    void updateLayout() {
        if (content.isDisposed()) {
            return;
        }
        // Laid out first, so computeSize sees the children's current sizes.
        content.layout(true, true);
        // The width never goes below 200: with a client area 120 wide, the content is sized for
        // 200 and the scroller shows a horizontal bar.
        int width = Math.max(scroller.getClientArea().width, 200);
        Point size = content.computeSize(width, SWT.DEFAULT);
        scroller.setMinSize(size);
    }

    // ------------------------------------------------------------------ public API

    public String getFilterText() {
        return rootGroup.toQuery();
    }

    public String getProjectionText() {
        return projectionBox.toJson();
    }

    public String getSortText() {
        return sortContainer.toJson();
    }

    public BuilderSection getFilterBox() {
        return filterBox;
    }

    public BuilderSection getSortBox() {
        return sortBox;
    }

    public BuilderSection getProjectionBox() {
        return projectionBoxSection;
    }

    /** While not listening, changes are not written to the query bar. */
    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public boolean isListening() {
        return listening;
    }

    public void setChangeListener(QueryChangeListener listener) {
        this.changeListener = listener;
    }

    /** Empties the builder: conditions, projection and sort. */
    public void clear() {
        SessionState.getInstance().reset();
        resetContainers();
        rootGroup.clear();
        rootGroup.refresh();
        projectionBox.clear();
        sortContainer.clear();
        sortContainer.refreshState();
        // Ends with fireChanged, so the consumers receive the emptied texts too.
        fireChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        SwtUtils.setSubtreeEnabled(content, enabled);
    }

    /**
     * Takes the field names of a sample document for the proposals: all field paths, the paths of
     * array fields for element matches, and per array the paths inside its elements.
     */
    public void applySample(FieldNode root) {
        // Linked sets keep paths in first-seen order and drop duplicates seen in several sample
        // branches.
        Set<String> names = new LinkedHashSet<>();
        Set<String> arrays = new LinkedHashSet<>();
        Map<String, List<String>> inside = new HashMap<>();
        collect(root, names, arrays, inside);
        fieldNames = names.toArray(new String[0]);
        operatorNames = arrays.toArray(new String[0]);
        valueMap = inside;
        // The root group then takes up the new names.
        rootGroup.refreshProposals();
    }

    private static void collect(FieldNode node, Set<String> names, Set<String> arrays, Map<String, List<String>> inside) {
        if (node == null) {
            return;
        }
        for (Object o : node.getChildren()) {
            FieldNode child = (FieldNode) o;
            String path = child.getPath();
            // Nodes without a path are left out of every list.
            if (path == null || path.isEmpty()) {
                continue;
            }
            names.add(path);
            if (child.getFieldType() == FieldType.ARRAY) {
                arrays.add(path);
                List<String> sub = new ArrayList<>();
                // For array tags with descendants tags.0.name and tags.1.name, both give 0.name,
                // which stripIndexes turns into name; it is added once.
                for (Object d : child.getDescendants()) {
                    FieldNode desc = (FieldNode) d;
                    String p = desc.getPath();
                    // The dot in the prefix keeps a sibling such as tagsX out of tags, and the
                    // array node itself is excluded.
                    if (desc != child && p != null && p.startsWith(path + ".")) {
                        String rel = stripIndexes(p.substring(path.length() + 1));
                        if (!rel.isEmpty() && !sub.contains(rel)) {
                            sub.add(rel);
                        }
                    }
                }
                inside.put(path, sub);
            }
            // Recursion also reaches inside arrays, so paths of element fields land in names and
            // nested arrays get entries of their own.
            collect(child, names, arrays, inside);
        }
    }

    /** Drops array index segments ("0", "[0]") from a path. */
    private static String stripIndexes(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("\\.")) {
            // Each bracket is optional on its own, so 0, [0], [0 and 0] all count as indexes. A
            // path made only of indexes becomes empty and is dropped by collect.
            if (part.matches("\\[?\\d+\\]?")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * True when the builder does not show the find query yet, so it should take it.
     */
    public boolean differsFrom(Document filter, Document projection, Document sort) {
        // Each part is compared as a parsed Document, so the layout of the builder text does not
        // matter; one differing part is enough.
        return !same(filter, getFilterText()) || !same(projection, getProjectionText()) || !same(sort, getSortText());
    }

    private static boolean same(Document doc, String text) {
        // A null part counts as {}, so a builder part whose text parses to {} matches it; text
        // that fails to parse counts as different.
        Document expected = doc == null ? new Document() : doc;
        try {
            return expected.equals(Document.parse(text));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Shows a find query: its filter as rows and groups, its projection and its sort.
     */
    public void applyQuery(Document filter, Document projection, Document sort) {
        // Clearing first lets fill take a top-level $and, $or or $nor as the root's own operator
        // when the group is left with at most one member.
        rootGroup.clear();
        if (filter != null) {
            fill(rootGroup, filter);
        }
        rootGroup.refresh();
        rootGroup.refreshProposals();

        projectionBox.apply(projection);

        sortContainer.clear();
        if (sort != null) {
            // Only a negative number passes false. For example, {age: -1, name: 1} gives age false
            // and name true; non-numeric values pass true.
            sort.forEach((field, dir) -> sortContainer.addSortItem(field,
                    !(dir instanceof Number n && n.doubleValue() < 0), false, false));
        }
        sortContainer.refreshState();
        updateLayout();
    }

    private void fill(QueryGroup group, Document doc) {
        // A lone logical key on a group with at most one member changes the group's operator
        // instead of nesting: {$or: [{a: 1}, {b: 2}]} makes the group OR with rows a and b.
        if (doc.size() == 1 && group.getMembers().size() <= 1) {
            Map.Entry<String, Object> only = doc.entrySet().iterator().next();
            CollectionInfo glue = logicalOperator(only.getKey());
            if (glue != null && only.getValue() instanceof List<?> list) {
                group.setOperator(glue);
                fillMembers(group, list);
                return;
            }
        }
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            CollectionInfo glue = logicalOperator(key);
            if (glue != null && value instanceof List<?> list) {
                QueryGroup sub = group.addSubgroup(glue);
                if (sub != null) {
                    fillMembers(sub, list);
                }
            } else if ("$text".equals(key) && value instanceof Document text) {
                addRow(group, "", Operator.TEXT_SEARCH, text.get("$search"));
            } else if (value instanceof Document ops && isOperatorDocument(ops)) {
                fillOperators(group, key, ops);
            } else if (value instanceof Pattern p) {
                // JsonRenderer.flags converts the Pattern's Java flags into the options string of
                // the BsonRegularExpression.
                addRow(group, key, Operator.EQUALS, new BsonRegularExpression(p.pattern(), JsonRenderer.flags(p.flags())));
            } else {
                addRow(group, key, Operator.EQUALS, value);
            }
        }
    }

    private void fillMembers(QueryGroup group, List<?> members) {
        for (Object member : members) {
            if (member instanceof Document d) {
                // An empty member, or one with a single non-logical key, is filled straight into
                // the group; any other member gets an AND subgroup. For example, $or: [{a: 1, b:
                // 2}, {c: 3}] gives an AND subgroup holding a and b, then row c. Members that are
                // not Documents are skipped.
                if (d.isEmpty() || d.size() == 1 && logicalOperator(d.keySet().iterator().next()) == null) {
                    fill(group, d);
                } else {
                    QueryGroup sub = group.addSubgroup(CollectionInfo.AND);
                    if (sub != null) {
                        fill(sub, d);
                    }
                }
            }
        }
    }

    private void fillOperators(QueryGroup group, String field, Document ops) {
        Object elemMatch = ops.get("$elemMatch");
        Object not = ops.get("$not");
        // $elemMatch becomes a subgroup only as the sole operator; next to other operators it
        // falls to the loop below, which logs it.
        if (elemMatch instanceof Document d && ops.size() == 1) {
            QueryGroup sub = group.addSubgroup(CollectionInfo.ELEM_MATCH);
            if (sub != null) {
                sub.setArrayField(field);
                // fill then reads the keys of the $elemMatch document as conditions of the
                // subgroup whose array field was just set.
                fill(sub, d);
            }
            return;
        }
        // $not is understood only around $elemMatch; other $not forms are logged by the loop.
        if (not instanceof Document nd && nd.get("$elemMatch") instanceof Document d && ops.size() == 1) {
            QueryGroup sub = group.addSubgroup(CollectionInfo.NOT_ELEM_MATCH);
            if (sub != null) {
                sub.setArrayField(field);
                fill(sub, d);
            }
            return;
        }
        // Exactly $gte plus $lte becomes one BETWEEN row; a $gt and $lt pair stays two rows.
        if (ops.size() == 2 && ops.containsKey("$gte") && ops.containsKey("$lte")) {
            addRow(group, field, Operator.BETWEEN, new Object[]{ops.get("$gte"), ops.get("$lte")});
            return;
        }
        for (Map.Entry<String, Object> op : ops.entrySet()) {
            Object v = op.getValue();
            switch (op.getKey()) {
                case "$eq" -> addRow(group, field, Operator.EQUALS, v);
                case "$ne" -> addRow(group, field, Operator.NOT_EQUALS, v);
                case "$lt" -> addRow(group, field, Operator.LESS_THAN, v);
                case "$lte" -> addRow(group, field, Operator.LESS_THAN_OR_EQUAL, v);
                case "$gt" -> addRow(group, field, Operator.GREATER_THAN, v);
                case "$gte" -> addRow(group, field, Operator.GREATER_THAN_OR_EQUAL, v);
                case "$size" -> addRow(group, field, Operator.SIZE, v);
                // false or a numeric 0 gives NOT_EXISTS; true, 1 or any other value gives EXISTS.
                case "$exists" -> addRow(group, field,
                        Boolean.FALSE.equals(v) || v instanceof Number n && n.intValue() == 0
                                ? Operator.NOT_EXISTS : Operator.EXISTS, null);
                // The options come from the sibling $options key, which has an empty case of its
                // own so it is not logged as unknown.
                case "$regex" -> addRow(group, field, Operator.EQUALS,
                        new BsonRegularExpression(String.valueOf(v instanceof Pattern p ? p.pattern() : v),
                                ops.get("$options") == null ? null : String.valueOf(ops.get("$options"))));
                case "$options" -> { }
                // Unsupported operators are only logged; the field's other operators still become
                // rows.
                default -> Logger.info("The query builder can't show the operator {} of field {}", op.getKey(), field);
            }
        }
    }

    private void addRow(QueryGroup group, String field, Operator op, Object value) {
        // When the group gives no row, nothing more happens. An empty field leaves the row
        // unlabeled, and an operator whose value kind is NONE never receives a value.
        FieldRow row = group.addRow(new Condition(null, op, value), false, false);
        if (row == null) {
            return;
        }
        if (field != null && !field.isEmpty()) {
            row.setLabelText(field);
        }
        if (value != null && op.getValueKind() != Operator.ValueKind.NONE) {
            row.setValue(value);
        }
    }

    private static boolean isOperatorDocument(Document doc) {
        // An empty document is not an operator document, so {a: {}} becomes an equality with an
        // empty document.
        return !doc.isEmpty() && doc.keySet().stream().allMatch(k -> k.startsWith("$"));
    }

    private static CollectionInfo logicalOperator(String key) {
        return switch (key) {
            case "$and" -> CollectionInfo.AND;
            case "$or" -> CollectionInfo.OR;
            case "$nor" -> CollectionInfo.NOR;
            default -> null;
        };
    }

    // ------------------------------------------------------------------ state

    @Override
    public TabDescriptorBase saveState() {
        QueryBuilderDescriptor state = new QueryBuilderDescriptor();
        // The keys are the ones the sub-components name, plus projection, which the restoring
        // constructor reads back.
        state.put(QueryGroup.getSubordinateStateKey(), rootGroup.saveState());
        state.put(SortContainer.getSubordinateStateKey(), sortContainer.saveState());
        state.put("projection", projectionBox.toMaps());
        return state;
    }

    /**
     * One section of the builder: a header with the section name and a check box that includes or
     * excludes all its entries, above the section's body.
     */
    public static class BuilderSection extends Composite {

        final Composite body;
        final BooleanOption includeAll;
        private Control contentControl;
        private boolean trackingEnabled = true;

        BuilderSection(Composite parent, String title) {
            super(parent, SWT.NONE);
            setBackground(parent.getBackground());
            // Two columns: the include check box and the title share one line, and the body sits
            // below, spanning both.
            setLayout(GridLayoutBuilder.builder().numColumns(2).equalWidth(false).margins(0, 0).spacing(5, 3).build());
            setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.TOP).grab(true, false).build());
            includeAll = new BooleanOption(this);
            includeAll.setBackground(getBackground());
            includeAll.setToolTipText("Include or exclude all entries of this section");
            // Sections start with every entry included.
            includeAll.set(ColumnType.TRUE);
            Label label = new Label(this, SWT.NONE);
            label.setText(title);
            label.setBackground(getBackground());
            label.setFont(org.eclipse.jface.resource.JFaceResources.getBannerFont());
            body = new Composite(this, SWT.NONE);
            body.setBackground(getBackground());
            body.setLayout(GridLayoutBuilder.builder().numColumns(1).margins(0, 0).spacing(0, 0).build());
            body.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.TOP).grab(true, false).span(2, 1).build());
        }

        void setContent(Control control) {
            contentControl = control;
        }

        void setTrackingEnabled(boolean enabled) {
            trackingEnabled = enabled;
        }

        public boolean isTrackingEnabled() {
            return trackingEnabled;
        }

        /**
         * Takes up new field names for the proposals and lays the section out again.
         */
        public void reset() {
            // Proposals are refreshed only when the content is a ConfigTreeView; the section is
            // laid out again either way.
            if (contentControl instanceof ConfigTreeView entry && !entry.isDisposed()) {
                entry.refreshProposals();
            }
            layout(true, true);
        }
    }
}

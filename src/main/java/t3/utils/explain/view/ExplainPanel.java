/*
 * Shows a MongoDB explain plan inside an SWT composite, with a wrapping message label on top and a
 * vertical sash below it holding the stage tree above the indented raw JSON. setExplanation builds
 * a find command from the query, runs explain and then collStats on a daemon worker thread, and
 * hands both back to the UI thread. setPlan shows a plan that was already read, without
 * statistics. Both store the plan in current and call refreshView, which rebuilds the tree by
 * walking the stages recursively through addStage. For each row, describe lets the stage model
 * rename it and fill its cost estimate from the statistics field.
 */
package t3.utils.explain.view;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.explain.ExplainMode;
import t3.utils.explain.ExplainPlan;
import t3.utils.plan.ChildStage;
import t3.utils.plan.ParentStage;
import t3.utils.plan.Stage;
import t3.utils.plan.StagePlan;
import t3.utils.query.model.FindQuery;
import t3.utils.query.model.QueryExplanation;
import t3.utils.swt.SwtUtils;

/**
 * Shows an explain plan: the stages of the winning plan as a tree (with the execution counters
 * when the explain ran with executionStats and the bytes each stage is estimated to read, from the
 * collection's statistics) above the raw explain output. A message line on top says what is shown.
 */
public class ExplainPanel extends Composite {

    /**
     * Column titles in the order addStage and describe write them by index: 0 is the stage, 1 the
     * details, 2 to 5 the server's counters and 6 the estimated bytes. Reordering them means
     * changing those indices too.
     */
    private static final String[] COLUMNS = {"Stage", "Details", "Returned", "Docs examined", "Keys examined", "Time (ms)",
            "Est. bytes read"};

    private final ExplainPanelType type;
    private final Label messageLabel;
    private final Tree stageTree;
    private final Text rawText;
    /**
     * The plan document shown last; refreshView redraws from it, and a null or empty one clears
     * the view.
     */
    private Document current;
    /** collStats of the explained collection, for the cost estimates; empty when not known. */
    private Document statistics = new Document();

    public ExplainPanel(Composite parent, ExplainPanelType type) {
        super(parent, SWT.NONE);
        this.type = type;
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        messageLabel = new Label(this, SWT.WRAP);
        messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Hidden until a message is set; setMessageVisible also excludes it from the grid so it
        // takes no space.
        setMessageVisible(false);

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        stageTree = new Tree(sash, SWT.BORDER | SWT.FULL_SELECTION);
        stageTree.setHeaderVisible(true);
        stageTree.setLinesVisible(true);
        for (String title : COLUMNS) {
            TreeColumn column = new TreeColumn(stageTree, SWT.LEFT);
            column.setText(title);
            // Details gets 380 pixels, Stage 150 and every counter column 110.
            column.setWidth(title.equals("Details") ? 380 : title.equals("Stage") ? 150 : 110);
        }

        rawText = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // The tree gets three fifths of the height and the raw text two fifths.
        sash.setWeights(60, 40);
    }

    public ExplainPanelType getType() {
        return type;
    }

    /**
     * Runs the explain of the query with the given verbosity off the UI thread and shows the
     * result; a failure is shown in the message line.
     */
    public void setExplanation(QueryExplanation explanation, ExplainMode mode) {
        // A null explanation, a missing query and a query without a connection all end here, with
        // a message and no explain.
        FindQuery query = explanation == null ? null : explanation.getQuery();
        if (query == null || query.getConnection() == null) {
            setMessage("There is no query to explain.", null);
            return;
        }
        setMessage("Explaining the query...", null);
        Connection connection = query.getConnection();
        // With no mode given the explain runs at queryPlanner verbosity, whose output has no
        // execution counters.
        ExplainMode verbosity = mode == null ? ExplainMode.QUERY_PLANNER : mode;
        // The network calls run off the UI thread, and every widget change goes back through
        // SwtUtils.runAsync.
        Thread worker = new Thread(() -> {
            try {
                Document find = new Document("find", query.getCollection()).append("filter", query.getFilter());
                if (query.getProjection() != null) {
                    find.append("projection", query.getProjection());
                }
                if (query.getSortDoc() != null) {
                    find.append("sort", query.getSortDoc());
                }
                // Skip and limit are sent only when positive, so zero means none.
                if (query.getSkip() > 0) {
                    find.append("skip", query.getSkip());
                }
                if (query.getLimit() > 0) {
                    find.append("limit", query.getLimit());
                }
                if (query.getCollation() != null) {
                    // The collation is turned into a Document by way of its JSON, so it can be
                    // nested in the command.
                    find.append("collation", Document.parse(query.getCollation().asDocument().toJson()));
                }
                Document result = connection.getDatabase(query.getDatabase())
                        .runCommand(new Document("explain", find).append("verbosity", verbosity.getVerbosity()));
                // Read after the explain; a failure here yields an empty document instead of
                // failing the explain.
                Document collectionStats = readStats(connection, query.getDatabase(), query.getCollection());
                SwtUtils.runAsync(this, () -> {
                    setMessage("Query plan" + (verbosity == ExplainMode.EXECUTION_STATS ? " and execution statistics" : "")
                            + " of " + query, null);
                    // The statistics are set before show, so the refreshView inside it builds the
                    // stage models with this collection's numbers.
                    statistics = collectionStats;
                    show(result);
                });
            } catch (Exception e) {
                // A failure of the explain itself lands here and is reported in the message line,
                // while the tree keeps the plan shown before.
                Logger.warn(e, "Explain failed");
                SwtUtils.runAsync(this, () -> setMessage("The explain failed: " + e.getMessage(), null));
            }
        }, "explain");
        // As a daemon, the worker does not keep the application running if it closes during an
        // explain.
        worker.setDaemon(true);
        worker.start();
    }

    /** Shows an explain plan that was already read (for example from the profiler). */
    public void setPlan(ExplainPlan plan) {
        // Cleared so that estimates are not made from the statistics of a collection explained
        // earlier.
        statistics = new Document();
        show(plan == null ? null : plan.getDocument());
    }

    /** The collection's statistics for the cost estimates (3 s at most); empty when they can't be read. */
    private static Document readStats(Connection connection, String database, String collection) {
        try {
            // maxTimeMS caps the server's work at 3000 ms.
            return connection.getDatabase(database).runCommand(new Document("collStats", collection).append("maxTimeMS", 3000));
        } catch (RuntimeException e) {
            Logger.debug(e, "No statistics of " + database + "." + collection + " for the explain plan");
            return new Document();
        }
    }

    /** Shows the message above the plan; a null background keeps the default colour. */
    public void setMessage(String message, Color background) {
        // Messages can arrive from the worker after the panel is gone, and then nothing is shown.
        if (isDisposed()) {
            return;
        }
        messageLabel.setText(message == null ? "" : message);
        messageLabel.setBackground(background);
        setMessageVisible(message != null && !message.isEmpty());
        // Lays out again so the label's new text, wrapping and shown or excluded state take
        // effect.
        layout(true, true);
    }

    /** Rebuilds the stage tree and raw text from the plan shown last. */
    public void refreshView() {
        if (isDisposed()) {
            return;
        }
        // Cleared first so that repeated refreshes don't stack rows.
        stageTree.removeAll();
        if (current == null || current.isEmpty()) {
            rawText.setText("");
            return;
        }
        rawText.setText(current.toJson(JsonWriterSettings.builder().indent(true).build()));
        Document planner = current.get("queryPlanner", Document.class);
        // A document without queryPlanner is read for winningPlan at its top level, and the
        // executed stages are looked up the same way.
        Document winning = planner == null ? current.get("winningPlan", Document.class) : planner.get("winningPlan", Document.class);
        Document stats = current.get("executionStats", Document.class);
        Document executed = stats == null ? current.get("executionStages", Document.class) : stats.get("executionStages", Document.class);
        // The executed stages are preferred because only they carry nReturned, docsExamined and
        // the timings; otherwise the winning plan is drawn with those columns empty.
        Document root = executed != null ? executed : winning;
        if (root != null) {
            // The namespace is split at its first dot, so "shop.orders.archive" gives database
            // "shop" and collection "orders.archive". With no namespace, "." gives two empty
            // names. A namespace without a dot gives an empty database and the whole namespace as
            // the collection, since Math.max keeps the start at zero.
            String namespace = planner != null && planner.getString("namespace") != null ? planner.getString("namespace") : ".";
            int dot = namespace.indexOf('.');
            // This root model carries the collection statistics down to each stage's estimate; its
            // own parent is null.
            ParentStage plan = new ParentStage(namespace.substring(0, Math.max(0, dot)), namespace.substring(dot + 1), statistics, null);
            addStage(null, plan, root);
            for (TreeItem item : stageTree.getItems()) {
                // Every level is expanded so the whole plan is visible without clicking.
                expandAll(item);
            }
        }
    }

    private void show(Document plan) {
        current = plan;
        refreshView();
    }

    /**
     * Adds one row for the stage under parent, or at the top when parent is null, then recurses
     * into its children so the tree mirrors the plan's nesting. parentModel is the enclosing
     * stage's model and becomes the parent of this stage's model.
     */
    private void addStage(TreeItem parent, ParentStage parentModel, Document stage) {
        // Plans nest their stages under queryPlan (slot based engine) or directly.
        Document plan = stage.get("queryPlan", Document.class);
        Document node = plan != null ? plan : stage;
        TreeItem item = parent == null ? new TreeItem(stageTree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
        // Raw server values are written first; describe may then replace the name and details and
        // fill the estimate column.
        item.setText(0, String.valueOf(node.getOrDefault("stage", "?")));
        item.setText(1, details(node));
        item.setText(2, number(node, "nReturned"));
        item.setText(3, number(node, "docsExamined"));
        item.setText(4, number(node, "keysExamined"));
        item.setText(5, number(node, "executionTimeMillisEstimate"));
        // When the model can't read this stage, describe returns parentModel, so the children
        // attach their models to the nearest readable ancestor.
        ParentStage model = describe(item, parentModel, node);

        // A stage may have one input, a list of inputs or per-shard plans, and all three are
        // walked so that no branch is dropped.
        Document input = node.get("inputStage", Document.class);
        if (input != null) {
            addStage(item, model, input);
        }
        Object inputs = node.get("inputStages");
        if (inputs instanceof List<?> list) {
            for (Object child : list) {
                if (child instanceof Document childStage) {
                    addStage(item, model, childStage);
                }
            }
        }
        Object shards = node.get("shards");
        if (shards instanceof List<?> list) {
            for (Object shard : list) {
                if (shard instanceof Document shardDoc) {
                    Document shardPlan = shardDoc.get("winningPlan", Document.class);
                    Document shardStages = shardDoc.get("executionStages", Document.class);
                    // As at the top level, a shard's executed stages win over its winning plan.
                    Document shardRoot = shardStages != null ? shardStages : shardPlan;
                    if (shardRoot != null) {
                        addStage(item, model, shardRoot);
                    }
                }
            }
        }
    }

    /**
     * Names the stage in words with its details and estimated cost, from the stage model; the stage keeps the
     * server's name and raw details when the model can't read it.
     */
    private static ParentStage describe(TreeItem item, ParentStage parent, Document node) {
        try {
            Stage stage = StagePlan.of(parent, node);
            List<?> nodes = stage.getStages();
            if (!nodes.isEmpty()) {
                // The model's last entry names the row. The entries before it add their details
                // prefixed by their titles, and all details are joined with "; ".
                ChildStage main = (ChildStage) nodes.get(nodes.size() - 1);
                List<String> details = new ArrayList<>();
                long cost = -1;
                for (Object each : nodes) {
                    ChildStage child = (ChildStage) each;
                    if (!child.getDetails().isEmpty()) {
                        details.add(child == main ? child.getDetails() : child.getTitle() + ": " + child.getDetails());
                    }
                    // The estimate shown is the largest of the entries' costs; starting at -1
                    // leaves the column empty when none gives a cost. For example, costs 10, -1
                    // and 40 show 40.
                    cost = Math.max(cost, child.getEstimatedCost());
                }
                item.setText(0, main.getTitle());
                item.setText(1, String.join("; ", details));
                item.setText(6, cost >= 0 ? String.valueOf(cost) : "");
            }
            return stage;
        } catch (RuntimeException e) {
            Logger.debug(e, "No stage model for " + node.toJson());
            return parent;
        }
    }

    /**
     * Builds the raw details text: index name "age_1" and filter {"x": 1} give "index age_1,
     * filter {"x": 1}". Either part is left out when the stage lacks it, so a stage with neither
     * gives an empty string.
     */
    private static String details(Document stage) {
        StringBuilder text = new StringBuilder();
        if (stage.get("indexName") != null) {
            text.append("index ").append(stage.get("indexName"));
        }
        Object filter = stage.get("filter");
        if (filter instanceof Document doc) {
            // The separator is needed only when an index name was written before.
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append("filter ").append(doc.toJson());
        }
        return text.toString();
    }

    private static String number(Document stage, String key) {
        Object value = stage.get(key);
        // An absent counter leaves the cell empty, which tells a queryPlanner explain apart from a
        // real zero.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Expands the item and then, recursively, all of its descendants.
     */
    private static void expandAll(TreeItem item) {
        item.setExpanded(true);
        for (TreeItem child : item.getItems()) {
            expandAll(child);
        }
    }

    /**
     * exclude makes the GridLayout skip the label entirely; setVisible alone would still leave its
     * space.
     */
    private void setMessageVisible(boolean visible) {
        messageLabel.setVisible(visible);
        ((GridData) messageLabel.getLayoutData()).exclude = !visible;
    }
}

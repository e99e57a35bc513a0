/*
 * Explains a query tab's query and shows the result in the panel. Finds are handed straight to
 * setExplanation as a QueryExplanation on the calling thread; aggregations are explained by the
 * server on a background thread, and every widget update is posted back through SwtUtils.runAsync.
 */
package t3.utils.explain.panel;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.execution.model.QueryItem;
import t3.utils.execution.model.SqlQuery;
import t3.utils.explain.ExplainMode;
import t3.utils.explain.ExplainPlan;
import t3.utils.explain.view.ExplainPanel;
import t3.utils.explain.view.ExplainPanelType;
import t3.utils.query.model.QueryExplanation;
import t3.utils.swt.SwtUtils;

/**
 * An explain panel that explains the queries of a query tab: finds through the explain of the
 * find command, aggregations through the explain of their pipeline.
 */
public abstract class ExplainPanelBase extends ExplainPanel {

    protected ExplainPanelBase(Composite parent, ExplainPanelType type) {
        super(parent, type);
    }

    /** Explains the query with the given verbosity in the background and shows its plan. */
    public void explain(QueryItem query, ExplainMode mode) {
        // Without a query or a connection there is nothing to send, so only a message is shown.
        if (query == null || query.getConnection() == null) {
            setMessage("There is no query to explain.", null);
            return;
        }
        if (query instanceof SqlQuery find) {
            setExplanation(new QueryExplanation(find.getFindQuery()), mode);
            return;
        }
        // A null mode falls back to the planner-only verbosity.
        ExplainMode verbosity = mode == null ? ExplainMode.QUERY_PLANNER : mode;
        Connection connection = query.getConnection();
        setMessage("Explaining the query...", null);
        Thread worker = new Thread(() -> {
            try {
                // Wraps the query's own command, e.g. {explain: {aggregate: ..., pipeline: [...],
                // cursor: {}}, verbosity: "queryPlanner"}, and runs it on the query's database.
                Document result = connection.getDatabase(query.getDatabase())
                        .runCommand(new Document("explain", query.toCommand()).append("verbosity", verbosity.getVerbosity()));
                SwtUtils.runAsync(this, () -> {
                    setMessage("Query plan of " + query, null);
                    setPlan(ExplainPlan.of(result, connection.getServerVersion()));
                });
            } catch (Exception e) {
                Logger.warn(e, "Explain failed");
                SwtUtils.runAsync(this, () -> setMessage("The explain failed: " + e.getMessage(), null));
            }
        }, "explain");
        // A daemon thread does not keep the application alive if it is closed during a slow
        // explain.
        worker.setDaemon(true);
        worker.start();
    }
}

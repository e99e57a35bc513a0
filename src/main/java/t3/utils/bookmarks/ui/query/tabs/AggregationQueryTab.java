/*
 * Provides the aggregation page: its editor starts with the given query's text in JAVA_JSON, its
 * target kind is AGGREGATION, and createResource builds a new AggregationQuery from the edited
 * text, stamped with the current time.
 */
package t3.utils.bookmarks.ui.query.tabs;

import java.time.Instant;

import org.eclipse.swt.widgets.Composite;

import sharing.QueryKind;
import t3.eldanex.gui.aggregation.query.AggregationQuery;
import t3.eldanex.gui.queries.QueryNode;
import t3.utils.editor.EditorLanguage;

/**
 * The "Aggregation query" page of the new-query dialog: a shell script that runs an aggregation pipeline.
 */
public class AggregationQueryTab extends QueryTab {

    public AggregationQueryTab(Composite parent, AggregationQuery query) {
        super(parent, EditorLanguage.JAVA_JSON, query.getQueryText());
    }

    @Override
    public QueryKind getTargetType() {
        return QueryKind.AGGREGATION;
    }

    @Override
    public QueryNode createResource() {
        // Each call builds a separate query with a new timestamp.
        return new AggregationQuery(editor.getText(), Instant.now());
    }
}

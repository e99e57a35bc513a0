package t3.utils.bookmarks.ui.query.tabs;

import org.eclipse.swt.widgets.Composite;

import app.utils.gui.HintTextBox;
import sharing.QueryKind;
import t3.eldanex.gui.queries.QueryNode;

/**
 * One page of the "New query" dialog (collection query, aggregation, SQL, script): the editor of
 * that kind of query, the kind of target it runs on, and the saved query it creates.
 */
public abstract class QueryTab {

    protected final Composite parent;

    protected QueryTab(Composite parent) {
        this.parent = parent;
    }

    /** The kind of target (collection, database...) the query needs. */
    public abstract QueryKind getTargetType();

    /** A new saved query of this kind holding the page's query text. */
    public abstract QueryNode createResource();

    /** The name typed for the query, as typed (trimmed by the caller). */
    public String readText(HintTextBox nameField) {
        return nameField == null || nameField.isDisposed() ? "" : nameField.getText();
    }
}

/*
 * The tab the window opens for one collection: a ResultsPanel on a connection, database and
 * collection. It adds a query entry point, setQuery, that fills the inherited query, projection,
 * sort, paging, disk-use and collation fields and runs the query. It also adds a way to show the
 * AI helper for a conversation id.
 */
package t3.eldanex.gui.query.tabs;

import com.mongodb.client.model.Collation;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.eldanex.gui.ResultsPanel;
import t3.eldanex.gui.data.tabs.DataTabHandle;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;

/**
 * The collection tab as the window opens it: a results panel on one collection of a connection.
 */
public class DataTab extends ResultsPanel implements DataTabHandle, app.utils.TabComponent {

    protected DataTab(TabContainer parent, AppWindow appWindow, Connection connection, ClosableTab item,
            String database, String collection) {
        super(parent, appWindow, connection, item, database, collection);
    }

    /** Builds the tab into the item, which the caller adds to the folder. */
    public static DataTab create(TabContainer parent, AppWindow appWindow, Connection connection, ClosableTab item,
            String database, String collection) {
        return new DataTab(parent, appWindow, connection, item, database, collection);
    }

    @Override
    public void setQuery(String query, String projection, String sort, int skip, int limit, boolean allowDiskUse,
            Collation collation) {
        // Every field is filled before runQuery, because the run reads them from the panel.
        setQueryText(query);
        setProjection(projection);
        setSort(sort);
        skipText.setText(Integer.toString(skip));
        limitText.setText(Integer.toString(limit));
        setAllowDiskUse(allowDiskUse);
        setCollation(collation);
        // Runs on firstPage with 0 as the second argument, so a new query starts from the first
        // page.
        runQuery(firstPage, 0, true);
    }

    /** Shows the AI helper with the saved conversation (or tab context) of the id. */
    public void selectConversation(java.util.UUID conversationId) {
        AppWindow window = getAppWindow();
        // Each step of the chain is checked for null; if the window, layout or pane is missing,
        // nothing happens and no error is raised.
        if (window != null && window.getLayout() != null && window.getLayout().getPane() != null) {
            window.getLayout().getPane().showResource(conversationId);
        }
    }
}

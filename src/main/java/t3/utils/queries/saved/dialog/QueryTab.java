/*
 * Names the query tabs, of which only the SQL tab is defined, and returns the display name "SQL
 * Query" from toString so lists and telemetry show that text.
 */
package t3.utils.queries.saved.dialog;

/**
 * The tab a saved query or history entry belongs to, as shown in the query manager and reported in
 * telemetry.
 */
public enum QueryTab {
    SQL_TAB("SQL Query");

    private final String tabName;

    QueryTab(String tabName) {
        this.tabName = tabName;
    }

    public String getTabName() {
        return tabName;
    }

    @Override
    public String toString() {
        return tabName;
    }
}

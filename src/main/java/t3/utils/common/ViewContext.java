package t3.utils.common;

/**
 * Where the documents shown in a view come from: a title for the view, the database and the query
 * that produced them.
 */
public class ViewContext {

    private final String title;
    private final String database;
    private final String query;

    public ViewContext(String title, String database, String query) {
        this.title = title;
        this.database = database;
        this.query = query;
    }

    public String getTitle() {
        return title;
    }

    public String getDatabase() {
        return database;
    }

    public String getQuery() {
        return query;
    }
}

/*
 * Builds a panel with a header (title, language combo and "open in" buttons) above a code viewer
 * that is created only when first needed, and shows the current query as code in the chosen
 * language. A query comes in through setQuery, showExplanation or setProfileEntry and is stored
 * until refreshCode or updateView turns it into text with the static code method; picking another
 * language in the combo shows the code again at once. Only a FindQuery gets code written for each
 * language and the open-in actions. Those actions pass its filter, projection, sort, skip and
 * limit through the AppWindow singleton to a collection tab, an aggregation pipeline or an
 * IntelliShell script. Widgets are created on first need, so the setters keep layout and
 * editability until then.
 */
package t3.eldanex.gui.shell;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.MongoClientSettings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.AppWindow;
import app.utils.QueryFormatter;
import t3.eldanex.gui.aggregation.AggregationTab;
import t3.eldanex.gui.data.tabs.DataTabHandle;
import t3.eldanex.gui.intellishell.IntelliShellTab;
import t3.utils.nodes.DocumentLocation;
import t3.utils.aggregation.core.ProfileEntry;
import t3.utils.query.model.FindQuery;
import t3.utils.query.model.QueryExplanation;
import t3.utils.swt.SwtUtils;

/**
 * "Query Code": a query shown as code in a chosen language (MongoDB Shell, Java, Python, Node.js),
 * in a collection tab, the SQL tab and the query profiler. A find query can be opened in a
 * collection tab, in IntelliShell or, as the equivalent pipeline, in IntelliShell's aggregate().
 * Other queries (SQL translations, profiled operations) are shown as their own text.
 */
public class ProfilerPanelBase extends Composite {

    /**
     * Index 0, the shell, is the default language and the one checked to choose shell-syntax JSON
     * and to allow the open-in actions. The other entries must match the case labels in code to
     * get their own output; any other name falls to the shell formatter.
     */
    public static final List<String> LANGUAGES = List.of("MongoDB Shell", "Java", "Python", "Node.js");

    /**
     * May be null: addControls then still adds the open-in buttons and source() reports
     * "QueryCode".
     */
    protected final ShellProfilerOptions options;
    /**
     * May be null; onFocus then only calls setResultsView.
     */
    private final SelectionAdapter focusListener;

    /**
     * The header composite. The constructor creates it before any other child, so it always comes
     * first in this panel's one-column grid.
     */
    private Composite panel;
    private Label titleLabel;
    private Combo languageSelector;
    private StyledText codeViewer;
    private Label summaryLabel;
    /**
     * Layout data set before the code viewer exists; createCodeViewer applies it.
     */
    private GridData editorLayoutData;
    /**
     * Must be one of LANGUAGES, so that the combo can select its index.
     */
    private String language = LANGUAGES.get(0);
    /**
     * Also kept for a viewer not yet created.
     */
    private boolean editable;
    /**
     * Stops a second addControls call from adding a second title, combo and row of buttons.
     */
    private boolean controlsAdded;

    /**
     * What code renders: a FindQuery, a Document, or anything else shown with String.valueOf; null
     * renders as empty text.
     */
    private Object query;
    /**
     * Used only for the summary line; query holds what the code viewer shows.
     */
    private Object profileEntry;
    private Object data;

    public ProfilerPanelBase(Composite parent, int style, ShellProfilerOptions options) {
        this(parent, style, null, options);
    }

    /** @param focusListener told when the code gets the focus (the panel becomes the active view) */
    public ProfilerPanelBase(Composite parent, int style, SelectionAdapter focusListener, ShellProfilerOptions options) {
        super(parent, style);
        this.options = options;
        this.focusListener = focusListener;
        setLayout(new GridLayout(1, false));
        // Only the header is built here; the code viewer, the summary and the controls come from
        // later init or refresh calls.
        panel = createPanel(this);
    }

    // ------------------------------------------------------------------ building

    /** The header above the code: title, language and actions. Subclasses lay it out their way. */
    public Composite createPanel(Composite parent) {
        Composite result = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        result.setLayout(layout);
        result.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return result;
    }

    /** Title, language selector and the "open in" buttons that fit the panel's place. */
    protected void addControls(Composite container) {
        if (controlsAdded) {
            return;
        }
        controlsAdded = true;
        ((GridLayout) container.getLayout()).numColumns = 1;
        titleLabel = new Label(container, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        createLanguageSelector(container);
        // In the SQL tab only the title and the language selector are shown.
        if (options != ShellProfilerOptions.SQL_TAB) {
            addButton(container, "Open in Collection Tab", this::openInCollectionTab);
            addButton(container, "Open in Aggregation Editor", this::openInAggregationEditor);
            addButton(container, "Open in IntelliShell", this::openInIntelliShell);
        }
    }

    private void addButton(Composite container, String text, Runnable action) {
        Button button = new Button(container, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.run());
        // The enabled state is fixed here, at creation, from whether the main window exists;
        // nothing in this class changes it later.
        button.setEnabled(isShellAvailable());
        ((GridLayout) container.getLayout()).numColumns++;
    }

    public void setTitle(String title) {
        if (titleLabel == null) {
            // Without addControls the label is created on demand, and moveAbove(null) makes it the
            // header's first child so it sits before the other controls.
            titleLabel = new Label(panel, SWT.NONE);
            titleLabel.moveAbove(null);
        }
        // A null title clears the text, since SWT's Label.setText rejects null.
        titleLabel.setText(title == null ? "" : title);
    }

    public void createLanguageSelector() {
        createLanguageSelector(panel);
    }

    private void createLanguageSelector(Composite container) {
        if (languageSelector != null) {
            return;
        }
        // When the container already has children, the grid is widened to fit them plus the new
        // combo and is never narrowed; an empty container keeps its column count.
        if (container.getLayout() instanceof GridLayout grid && container.getChildren().length > 0) {
            grid.numColumns = Math.max(grid.numColumns, container.getChildren().length + 1);
        }
        languageSelector = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        LANGUAGES.forEach(languageSelector::add);
        // Selects the current language, so a combo created after a language change still shows it.
        languageSelector.select(LANGUAGES.indexOf(language));
        // Picking a language shows the stored query again at once.
        languageSelector.addListener(SWT.Selection, e -> {
            language = languageSelector.getText();
            refreshCode();
        });
    }

    public void createCodeViewer() {
        if (codeViewer != null) {
            return;
        }
        // The viewer is a child of this panel, not of the header, so it lays out below the
        // children created before it.
        codeViewer = new StyledText(this, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        codeViewer.setEditable(editable);
        // Fills the remaining space unless a layout was set earlier through setEditorLayoutData or
        // setContentLayout.
        codeViewer.setLayoutData(editorLayoutData != null ? editorLayoutData : new GridData(SWT.FILL, SWT.FILL, true, true));
        codeViewer.addListener(SWT.FocusIn, this::onFocus);
    }

    private void onFocus(Event event) {
        setResultsView();
        if (focusListener != null) {
            // The listener gets a selection event built from the focus event, so it sees the same
            // widget and display.
            focusListener.widgetSelected(new SelectionEvent(event));
        }
    }

    /** Called when the code gets the focus; subclasses record that their view is active. */
    public void setResultsView() {
    }

    public void setPanelLayoutData(GridData layoutData) {
        panel.setLayoutData(layoutData);
    }

    public void setEditorLayoutData(GridData layoutData) {
        // Stored so that a viewer created later gets it; an existing viewer gets it at once.
        editorLayoutData = layoutData;
        if (codeViewer != null) {
            codeViewer.setLayoutData(layoutData);
        }
    }

    public void setContentLayout(GridData layoutData) {
        setEditorLayoutData(layoutData);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        if (codeViewer != null) {
            codeViewer.setEditable(editable);
        }
    }

    // ------------------------------------------------------------------ profiler layout

    public void initTitle() {
        // Adds the header controls only once; calling initTitle again only resets the title text.
        addControls(panel);
        setTitle("Query code");
    }

    /** The summary line of a profiled operation (duration, documents examined...). */
    public void initFilters() {
        // Created at most once, as a wrapping label of this panel; updateSummary does nothing
        // until it exists.
        if (summaryLabel == null) {
            summaryLabel = new Label(this, SWT.WRAP);
            summaryLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        }
    }

    public void initButtons() {
        createCodeViewer();
    }

    /** Data the panel shows alongside the query (e.g. the profiler's grouping). */
    public void setData(Object data) {
        this.data = data;
    }

    public Object getPanelData() {
        return data;
    }

    /** A profiled operation; shown as its recorded command (a find as a query that can be opened). */
    public void setProfileEntry(Object profileEntry) {
        this.profileEntry = profileEntry;
        // A ProfileEntry is shown as the query it converts to, so a profiled find becomes a
        // FindQuery with the open-in actions; any other entry is shown as its own text. The entry
        // itself stays in profileEntry for the summary.
        this.query = profileEntry instanceof ProfileEntry entry ? entry.toQuery() : profileEntry;
    }

    public void updateView() {
        refreshCode();
    }

    public void updateSummary() {
        if (summaryLabel != null && !summaryLabel.isDisposed()) {
            // The summary is cleared when no entry is set.
            summaryLabel.setText(profileEntry == null ? "" : summaryOf(profileEntry));
            // A full relayout lets the wrapping label grow or shrink to fit its new text.
            layout(true, true);
        }
    }

    private static String summaryOf(Object entry) {
        // Only maps get the compact line: the listed keys in this fixed order, with absent or null
        // ones skipped, joined by three spaces. For example, op "query", millis 12 and nreturned 3
        // give "op: query   millis: 12   nreturned: 3".
        if (entry instanceof Map<?, ?> map) {
            StringBuilder summary = new StringBuilder();
            for (String key : List.of("op", "ns", "millis", "docsExamined", "keysExamined", "nreturned", "planSummary")) {
                if (map.get(key) != null) {
                    summary.append(summary.length() > 0 ? "   " : "").append(key).append(": ").append(map.get(key));
                }
            }
            return summary.toString();
        }
        return String.valueOf(entry);
    }

    // ------------------------------------------------------------------ code

    /** The query to show: a FindQuery, a QueryExplanation, or any query shown as its text. */
    public void setQuery(Object query) {
        // An explanation is replaced by the query it explains, so code never receives a
        // QueryExplanation.
        this.query = query instanceof QueryExplanation explanation ? explanation.getQuery() : query;
    }

    public void showExplanation(QueryExplanation explanation) {
        setQuery(explanation);
        refreshCode();
    }

    public void refreshCode() {
        // Creates the viewer if needed, so calling refreshCode alone is enough to show the code.
        createCodeViewer();
        if (codeViewer.isDisposed()) {
            return;
        }
        codeViewer.setText(code(query, language));
    }

    public void clearCode() {
        // Clearing the query also makes getCode return empty text and turns the open-in actions
        // into no-ops.
        query = null;
        if (codeViewer != null && !codeViewer.isDisposed()) {
            codeViewer.setText("");
        }
    }

    public String getCode() {
        return code(query, language);
    }

    static String code(Object query, String language) {
        if (query == null) {
            return "";
        }
        // A plain Document is shown as indented relaxed JSON, whatever the language.
        if (query instanceof Document document) {
            return document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build());
        }
        if (!(query instanceof FindQuery find)) {
            return String.valueOf(query);
        }
        // the MongoDB Shell's code is written in shell syntax (ObjectId(...), ISODate(...)), the drivers' in JSON
        JsonMode mode = LANGUAGES.get(0).equals(language) ? JsonMode.SHELL : JsonMode.RELAXED;
        // A null filter becomes "{}", so every language always gets a filter argument. Projection
        // and sort stay null when absent and are then left out of the code.
        String filter = json(find.getFilter(), mode);
        String projection = find.getProjectionDoc() == null ? null : json(find.getProjectionDoc(), mode);
        String sort = find.getSortDoc() == null ? null : json(find.getSortDoc(), mode);
        // A placeholder name keeps the code readable when the query names no collection.
        String collection = find.getCollection() == null ? "collection" : find.getCollection();
        // Skip and limit are written only when above zero, so 0 means "none" in every language.
        return switch (language) {
            // The JSON sits inside a Java string literal, so escape adds backslashes; for example
            // {"a": 1} becomes Document.parse("{\"a\": 1}").
            case "Java" -> "MongoCollection<Document> collection = database.getCollection(\"" + collection + "\");\n"
                    + "FindIterable<Document> result = collection.find(Document.parse(\"" + escape(filter) + "\"))"
                    + (projection != null ? "\n        .projection(Document.parse(\"" + escape(projection) + "\"))" : "")
                    + (sort != null ? "\n        .sort(Document.parse(\"" + escape(sort) + "\"))" : "")
                    + (find.getSkip() > 0 ? "\n        .skip(" + find.getSkip() + ")" : "")
                    + (find.getLimit() > 0 ? "\n        .limit(" + find.getLimit() + ")" : "") + ";\n";
            // Python gets the JSON as dict literals converted by python(). The sort dict's items
            // become the list of (field, direction) pairs passed to sort; for example {"age": -1}
            // gives .sort(list({"age": -1}.items())).
            case "Python" -> "cursor = db[\"" + collection + "\"].find(" + python(filter)
                    + (projection != null ? ", " + python(projection) : "") + ")"
                    + (sort != null ? ".sort(list(" + python(sort) + ".items()))" : "")
                    + (find.getSkip() > 0 ? ".skip(" + find.getSkip() + ")" : "")
                    + (find.getLimit() > 0 ? ".limit(" + find.getLimit() + ")" : "") + "\n";
            // Node.js takes the JSON unchanged as object literals, with the projection wrapped in
            // an options object.
            case "Node.js" -> "const cursor = db.collection(\"" + collection + "\").find(" + filter
                    + (projection != null ? ", { projection: " + projection + " }" : "") + ")"
                    + (sort != null ? ".sort(" + sort + ")" : "")
                    + (find.getSkip() > 0 ? ".skip(" + find.getSkip() + ")" : "")
                    + (find.getLimit() > 0 ? ".limit(" + find.getLimit() + ")" : "") + ";\n";
            // The MongoDB Shell, and any name not matched above, use QueryFormatter, the only
            // branch that also passes allowDiskUse and collation.
            default -> QueryFormatter.format(collection, filter, projection, sort, find.getSkip(), find.getLimit(),
                    find.isAllowDiskUse(), find.getCollation()) + ";\n";
        };
    }

    /**
     * The open-in actions hand relaxed JSON to other tabs, whatever language is selected.
     */
    private static String json(Document document) {
        return json(document, JsonMode.RELAXED);
    }

    private static String json(Document document, JsonMode mode) {
        // A null document is written as "{}"; the Document codec from the default codec registry
        // writes the values.
        return document == null ? "{}" : document.toJson(JsonWriterSettings.builder().outputMode(mode).build(),
                MongoClientSettings.getDefaultCodecRegistry().get(Document.class));
    }

    private static String escape(String text) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would be doubled again.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** JSON text as a Python literal: true, false and null outside strings become True, False and None. */
    private static String python(String json) {
        StringBuilder out = new StringBuilder();
        boolean inString = false;
        // Walks the text once and tracks whether it is inside a string, so string values such as
        // "true" keep their text.
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                out.append(c);
                // An escaped character is copied along with its backslash, so an escaped quote
                // does not end the string.
                if (c == '\\' && i + 1 < json.length()) {
                    out.append(json.charAt(++i));
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
                out.append(c);
            } else if (json.startsWith("true", i)) {
                out.append("True");
                // Together with the loop's own increment, this moves i past all four letters of
                // true.
                i += 3;
            } else if (json.startsWith("false", i)) {
                out.append("False");
                // Four here plus the loop's one covers the five letters of false.
                i += 4;
            } else if (json.startsWith("null", i)) {
                out.append("None");
                i += 3;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ open in

    /** Whether the "open in" actions can run (a shell to open the code in is there). */
    public boolean isShellAvailable() {
        // True once the main window singleton exists; without it there is no tab folder to open
        // anything in.
        return AppWindow.getInstance() != null;
    }

    /** Whether the panel's actions apply; starting tells a first check at creation. */
    public boolean canEnable(boolean starting) {
        return canEnableFor(language, starting);
    }

    /** The actions need a find query and, for the shell, the MongoDB Shell language. */
    protected boolean canEnableFor(String shellName, boolean starting) {
        // All three must hold: a FindQuery is stored, the given language is the MongoDB Shell, and
        // the main window exists.
        return query instanceof FindQuery && LANGUAGES.get(0).equals(shellName) && isShellAvailable();
    }

    public void openInCollectionTab() {
        FindQuery find = findQuery();
        // findQuery returns null for a query that is not a find or for a disposed panel, which
        // makes every open-in action a no-op.
        if (find == null) {
            return;
        }
        AppWindow window = AppWindow.getInstance();
        DataTabHandle tab = window.openDataTabFlagged(window.getTabFolder().getActiveContainer(),
                new DocumentLocation(find.getConnection(), find.getDatabase(), find.getCollection(), null), true,
                source());
        // A missing projection or sort is passed as "{}"; json already gives "{}" for a null
        // filter.
        tab.setQuery(json(find.getFilter()), find.getProjectionDoc() == null ? "{}" : json(find.getProjectionDoc()),
                find.getSortDoc() == null ? "{}" : json(find.getSortDoc()), find.getSkip(), find.getLimit(),
                find.isAllowDiskUse(), find.getCollation());
    }

    /** Opens the pipeline equivalent to the find (match, sort, skip, limit, project) in the aggregation editor. */
    public void openInAggregationEditor() {
        FindQuery find = findQuery();
        if (find == null) {
            return;
        }
        // $match always comes first, as "{}" when there is no filter. Then come sort, skip and
        // limit in the order find applies them, with the projection last so the sort fields are
        // still present. For example, skip 10 and limit 5 give $skip 10 then $limit 5, which
        // returns the 11th to 15th documents, as find does.
        StringBuilder pipeline = new StringBuilder("[\n    { $match: ").append(json(find.getFilter())).append(" }");
        if (find.getSortDoc() != null) {
            pipeline.append(",\n    { $sort: ").append(json(find.getSortDoc())).append(" }");
        }
        if (find.getSkip() > 0) {
            pipeline.append(",\n    { $skip: ").append(find.getSkip()).append(" }");
        }
        if (find.getLimit() > 0) {
            pipeline.append(",\n    { $limit: ").append(find.getLimit()).append(" }");
        }
        if (find.getProjectionDoc() != null) {
            pipeline.append(",\n    { $project: ").append(json(find.getProjectionDoc())).append(" }");
        }
        pipeline.append("\n]");
        AppWindow window = AppWindow.getInstance();
        // The tab opens in the active container, labelled with source(), and the pipeline text
        // goes to the tab that open returns.
        AggregationTab.open(window, window.getTabFolder().getActiveContainer(), find.getConnection(), find.getDatabase(),
                find.getCollection(), source()).setPipeline(pipeline.toString());
    }

    public void openInIntelliShell() {
        FindQuery find = findQuery();
        if (find == null) {
            return;
        }
        AppWindow window = AppWindow.getInstance();
        IntelliShellTab tab = window.openShellOn(window.getTabFolder().getActiveContainer(), find.getConnection(),
                find.getDatabase());
        // openShellOn may return null; nothing is written then.
        if (tab != null) {
            // The script is always MongoDB Shell code, whatever language the combo shows.
            tab.setScript(code(find, LANGUAGES.get(0)));
        }
    }

    private FindQuery findQuery() {
        return query instanceof FindQuery find && !SwtUtils.isDisposed(this) ? find : null;
    }

    private String source() {
        // The enum constant's name, or "QueryCode" without options, tells the opened tab where the
        // request came from.
        return options == null ? "QueryCode" : options.name();
    }
}

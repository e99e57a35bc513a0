/*
 * Base of a preferences page that builds its widgets lazily into its own holder composite inside
 * the dialog's container, so pages can be stacked and rebuilt. getControl creates the holder and
 * runs the createControl, createControls, createContents chain, where subclasses build content.
 * That content usually goes through createContentArea or applyLayout and ends with
 * finishContentArea or finishLayout. While building, pages register (label, control) pairs with
 * addSearchable. matches stores a term and tests the labels; updateMatchState then colours the
 * matching controls.
 */
package t3.utils.gui.preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A page of the preferences dialog. Its control is built on first use (by one of createControl,
 * createControls or createContents); the labels it registers as searchable let the dialog's search
 * find and highlight it. On OK the dialog validates every page, then calls saveValues (save) and
 * apply (applyChanges) on the pages that were built.
 */
public abstract class BasePage {

    /**
     * One light-yellow colour shared by all pages, created once with the class.
     */
    private static final Color MATCH_BACKGROUND = new Color(255, 240, 150);

    /** The composite the page is shown in. */
    protected final Composite container;
    /**
     * Set to the content composite by createContentArea or applyLayout; null until one of them
     * runs.
     */
    protected Composite pageControl;
    protected Composite contentArea;
    protected Composite contentComposite;
    protected ScrolledComposite scrolledComposite;

    /**
     * Wraps the page's content inside container; null or disposed means the page is not built,
     * which isCreated, saveValues and apply all test.
     */
    private Composite holder;
    /**
     * (label text, value) pairs searched by matchesFilter; emptied whenever the holder is rebuilt.
     */
    private final List<Pair<String, Object>> searchables = new ArrayList<>();
    /**
     * Trimmed term of the last matches call; empty means no search, which clears every highlight.
     */
    private String searchTerm = "";

    public BasePage(final Composite parent) {
        this.container = parent;
    }

    // ------------------------------------------------------------------ creation

    /**
     * The page's control, built on first call.
     */
    public Control getControl() {
        if (holder == null || holder.isDisposed()) {
            // Entries from an earlier, disposed build are dropped, since the build below registers
            // its widgets again and the old controls can no longer be coloured.
            searchables.clear();
            holder = new Composite(container, SWT.NONE);
            GridLayout layout = new GridLayout(1, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            holder.setLayout(layout);
            createControl(holder);
            // The whole holder tree is laid out once after building, so sizes are right before the
            // page is first shown.
            holder.layout(true, true);
        }
        return holder;
    }

    public boolean isCreated() {
        return holder != null && !holder.isDisposed();
    }

    /**
     * Builds the page up front, so that the search can find its content.
     */
    public void initialize() {
        // Skipped once the dialog's container is gone, so nothing is built after close.
        if (container != null && !container.isDisposed()) {
            getControl();
        }
    }

    public Composite getHostComposite() {
        return container;
    }

    // Subclasses build their content in one of these; each default hands on to the next.

    protected void createControl(final Composite parent) {
        createControls(parent);
    }

    protected void createControls(final Composite parent) {
        createContents(parent);
    }

    protected void createContents(final Composite parent) {
        // a page without content
    }

    /**
     * Creates the page's content area with the given layout; finish with finishContentArea.
     */
    protected void createContentArea(final Composite parent, final GridLayout layout) {
        // The content area fills its parent in both directions and also becomes pageControl.
        contentArea = new Composite(parent, SWT.NONE);
        contentArea.setLayout(layout);
        contentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        pageControl = contentArea;
    }

    /**
     * Creates the content area with the pages' usual grid of the given columns (25 pixels at the sides, 10 between
     * rows).
     */
    protected void createContentArea(final Composite parent, final int columns) {
        // For example, columns 2 gives two columns of unequal width, 25 pixels left and right and
        // 10 pixels between rows; other spacings keep GridLayout's defaults.
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 25;
        layout.verticalSpacing = 10;
        createContentArea(parent, layout);
    }

    protected void finishContentArea() {
        updateContentArea();
    }

    /**
     * Lays the content area out again, e.g. after rows were hidden or shown.
     */
    protected void updateContentArea() {
        // The content area and the holder are each laid out with all descendants, so resized or
        // hidden rows reflow; each step is skipped when its composite was never made or is
        // disposed.
        if (contentArea != null && !contentArea.isDisposed()) {
            contentArea.layout(true, true);
        }
        if (holder != null && !holder.isDisposed()) {
            holder.layout(true, true);
        }
    }

    /**
     * Uses the given composite, with the given layout, as the page's content area.
     */
    protected void applyLayout(final Composite parent, final GridLayout layout) {
        Composite area = parent;
        // In every other case the given composite itself becomes the content area, for example the
        // holder passed into createControl.
        if (parent == container && (holder == null || holder.isDisposed())) {
            // a page that builds itself into the dialog's editor area (e.g. from its constructor)
            // gets its own holder, so the editor area keeps its stack of pages
            holder = new Composite(container, SWT.NONE);
            area = holder;
        }
        area.setLayout(layout);
        contentArea = area;
        pageControl = area;
    }

    protected void finishLayout() {
        updateContentArea();
    }

    /**
     * Adds a separator line between two sections of the page.
     */
    protected void addSection(final Composite parent) {
        Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        // The separator spans all columns of a GridLayout parent, for example 3 in a three-column
        // grid, and one column under any other layout.
        int columns = parent.getLayout() instanceof GridLayout ? ((GridLayout) parent.getLayout()).numColumns : 1;
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columns, 1));
    }

    // ------------------------------------------------------------------ search

    /**
     * Runs the supplier (which usually creates the widget) and registers its (label text, control)
     * pair for the search.
     */
    public void addSearchable(final Supplier<?> supplier) {
        // The supplier runs once here, so the widget it creates exists even when its result is not
        // a Pair and nothing is registered.
        Pair<String, Object> entry = toEntry(supplier.get());
        // Duplicates are skipped by Pair equality, which compares both the label and the value.
        if (entry != null && !searchables.contains(entry)) {
            searchables.add(entry);
        }
    }

    public void removeSearchable(final Supplier<?> supplier) {
        // Evaluates the supplier again and removes the entry equal to its pair; a non-Pair result
        // gives null, and since null is never added, nothing is removed.
        searchables.remove(toEntry(supplier.get()));
    }

    /**
     * Same as addSearchable, as are the next three methods.
     */
    public void register(final Supplier<?> supplier) {
        addSearchable(supplier);
    }

    public void registerPair(final Supplier<?> supplier) {
        addSearchable(supplier);
    }

    public void registerSearchable(final Supplier<?> supplier) {
        addSearchable(supplier);
    }

    public void addLabeledControl(final Supplier<?> supplier) {
        addSearchable(supplier);
    }

    @SuppressWarnings("unchecked")
    private static Pair<String, Object> toEntry(final Object value) {
        // Only Pair results count; the key becomes text through String.valueOf, so a null label is
        // stored as "null".
        if (value instanceof Pair) {
            Pair<?, ?> pair = (Pair<?, ?>) value;
            return new Pair<>(String.valueOf(pair.getKey()), pair.getValue());
        }
        return null;
    }

    /**
     * Whether the page's searchable labels contain the term (ignoring case); also remembers the
     * term for {@link #updateMatchState()}.
     */
    public boolean matches(final String term) {
        // For example, "  Font " is stored as "Font"; null becomes the empty string, which never
        // matches.
        searchTerm = term == null ? "" : term.trim();
        return matchesFilter(searchTerm);
    }

    public boolean matchesFilter(final String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }
        String lower = pattern.toLowerCase(Locale.ROOT);
        // Case is folded with the root locale, so results do not depend on the user's locale; for
        // example, "font" matches a label "Editor Font".
        return searchables.stream().anyMatch(entry -> entry.getKey().toLowerCase(Locale.ROOT).contains(lower));
    }

    /**
     * Highlights the controls whose label matches the last search term and clears the others.
     */
    public void updateMatchState() {
        String lower = searchTerm.toLowerCase(Locale.ROOT);
        for (Pair<String, Object> entry : searchables) {
            // Values that are not controls, and disposed controls, are skipped; a non-matching
            // control gets null, which restores its default background.
            if (entry.getValue() instanceof Control && !((Control) entry.getValue()).isDisposed()) {
                boolean match = !lower.isEmpty() && entry.getKey().toLowerCase(Locale.ROOT).contains(lower);
                ((Control) entry.getValue()).setBackground(match ? MATCH_BACKGROUND : null);
            }
        }
    }

    // ------------------------------------------------------------------ values

    /**
     * The problem that keeps the page's values from being saved, or null.
     */
    public ValidationError validate() {
        return null;
    }

    /**
     * Whether the page's changes need a restart of the program; pages with such settings override
     * this.
     */
    public boolean hasChanges() {
        return false;
    }

    /**
     * Writes the page's values to the settings, if the page was built.
     */
    public void saveValues() {
        // A page the user never opened has no widgets to read, so its stored settings stay as they
        // were.
        if (isCreated()) {
            save();
        }
    }

    protected void save() {
        // nothing to save by default
    }

    /**
     * Puts the saved values into effect, if the page was built.
     */
    public void apply() {
        if (isCreated()) {
            applyChanges();
        }
    }

    protected void applyChanges() {
        // nothing to apply by default
    }

    /**
     * Shows the stored values again.
     */
    public void refresh() {
        // Reloads the stored values through onRefresh and loadSettings.
        onRefresh();
    }

    protected void onRefresh() {
        loadSettings();
    }

    protected void loadSettings() {
        // no stored values by default
    }

    protected void refreshSelection() {
        // no selection to show by default
    }

    /**
     * Restores the page's defaults.
     */
    public void reset() {
        // Does the same as refresh, so by default it brings back the stored values rather than any
        // separate defaults.
        refresh();
    }

    public void onShow() {
        // nothing to do when shown by default
    }

    protected void onCancel() {
        // nothing to undo by default
    }
}

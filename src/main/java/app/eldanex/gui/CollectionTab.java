/*
 * Abstract base for collection tabs. It remembers which result page and which view level were
 * shown last. It closes without asking unless the tab reports unsaved changes, and it leaves the
 * AI helper, export and page switching to subclasses.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

import app.utils.gui.CollectionTabType;
import app.utils.gui.TabViewKind;
import t3.utils.swt.tabs.DocumentTab2;

/**
 * A tab that queries one collection (the collection tab). The window finds collection tabs by this
 * type; the query view (utils.collectionview.CollectionViewTab) builds on it. Besides the result
 * pages it carries the legacy AI helper, which the Collection menu toggles.
 */
public abstract class CollectionTab extends DocumentTab2 {

    /** The page picked last in the results folder. */
    CollectionTabType selectedTab = CollectionTabType.RESULTS_TAB;

    /** Whether the tab as a whole or its results pages were shown last. */
    TabViewKind kind = TabViewKind.TOP_LEVEL_TAB;

    protected CollectionTab(Composite parent, int style) {
        // The third argument of the inherited constructor is always null here.
        super(parent, style, null);
    }

    /** Asks only when something in the tab is unsaved (see {@link #isUnsaved()}). */
    @Override
    public boolean confirmClose() {
        // Example: with nothing unsaved the method returns true at once; otherwise the inherited
        // confirmation decides.
        return !isUnsaved() || super.confirmClose();
    }

    public abstract boolean isAiHelperOpen();

    /** Shows the AI helper when hidden, hides it when shown. */
    public abstract void refreshAiHelperLayout();

    /** Opens the export of the documents of this tab's collection. */
    public abstract void exportDocuments();

    /** Shows the results page recorded in {@link #selectedTab}. */
    public abstract void showSelectedTab();

    /** For subclasses outside this package, which cannot read the field. */
    protected CollectionTabType getSelectedTab() {
        return selectedTab;
    }
}

/*
 * Looks up open tabs across every tab folder and turns tab contents into saved form and back. The
 * finders walk all folders' tabs as one stream and return the first match, so folder and tab order
 * decide ties. saveTabs turns each persistable content's state into a map plus two keys, the
 * content's class name and the tab title, and restoreTabs reads those keys back to rebuild each
 * content through Persistable.restore in a freshly created tab.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.connman.Connection;
import app.utils.docsview.CollectionView;
import t3.eldanex.gui.index.IndexTab;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabFolder;
import t3.utils.swt.tabs.TabManager;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Finds the open tabs of all windows: by the class of their content, the index tab of a
 * collection, the content of a folder's selected tab and its documents view. Keeps the main
 * window's tabs for the next session and opens them again.
 */
final class TabRegistry {

    /**
     * Keys added to each saved state map and read again by restoreTabs; renaming one makes
     * previously saved tabs fail to load or lose their titles.
     */
    private static final String TAB_CLASS = "tab.class";
    private static final String TAB_TITLE = "tab.title";

    private TabRegistry() {
    }

    /** All open tabs of all windows. */
    static Stream<ClosableTab> streamTabs() {
        // Disposed tabs are dropped so no finder returns a dead tab.
        return TabFolder.allFolders().stream().flatMap(folder -> Arrays.stream(folder.getTabs()))
                .filter(tab -> !tab.isDisposed());
    }

    /** The first open tab whose content is of the class, with that content; null when there is none. */
    static Pair<ClosableTab, Object> findPair(Class<?> clazz) {
        // When several tabs hold content of the class, only the first is kept.
        return streamTabs().filter(tab -> clazz.isInstance(tab.getControl()))
                .findFirst().map(tab -> new Pair<ClosableTab, Object>(tab, tab.getControl())).orElse(null);
    }

    /** The open index tab of the collection, with the tab showing it; null when there is none. */
    static Pair<ClosableTab, IndexTab> findIndexTab(Connection connection, String database, String collection) {
        // A tab whose index tab has no connection never matches, and a null connection argument
        // matches nothing; names compare with Objects.equals, so null matches null.
        return streamTabs().filter(tab -> tab.getControl() instanceof IndexTab index
                        && index.getConnection() != null && connection != null
                        && Objects.equals(index.getConnection().getId(), connection.getId())
                        && Objects.equals(index.getDatabase(), database)
                        && Objects.equals(index.getCollection(), collection))
                .findFirst().map(tab -> new Pair<>(tab, (IndexTab) tab.getControl())).orElse(null);
    }

    /**
     * Opens a new tab in the main window's active container with the content the function makes
     * from the container; null when it makes none.
     */
    static ClosableTab adapt(Function<Composite, Control> function) {
        TabManager tabs = AppWindow.getInstance().getTabFolder();
        TabContainer container = tabs.getActiveContainer();
        // The tab exists before its content because the function builds the content inside the
        // container; when it returns null the empty tab is disposed so none is left behind.
        ClosableTab tab = tabs.createTab(container);
        Control content = function.apply(container);
        if (content == null) {
            tab.dispose();
            return null;
        }
        tab.setShowClose(true);
        tab.setControl(content);
        tabs.addTab(tab);
        return tab;
    }

    /**
     * The saved states of the tabs whose content keeps one (see {@link Persistable}), in order, each
     * with the class of its content and the tab's title.
     */
    static List<Map<String, Object>> saveTabs(TabManager tabs) {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (ClosableTab tab : tabs.getTabs()) {
            // Disposed tabs, content that is not Persistable and content that reports it can't be
            // restored are left out; null states are skipped below.
            if (tab.isDisposed() || !(tab.getControl() instanceof Persistable content) || !content.isRestorable()) {
                continue;
            }
            try {
                TabDescriptorBase state = content.getState();
                if (state != null) {
                    Map<String, Object> entry = state.toMap();
                    entry.put(TAB_CLASS, content.getClass().getName());
                    entry.put(TAB_TITLE, tab.getText());
                    saved.add(entry);
                }
            } catch (RuntimeException e) {
                Logger.warn(e, "The state of tab {} could not be taken", tab.getText());
            }
        }
        return saved;
    }

    /**
     * Opens the saved tabs again in the window's active container, each content rebuilt from its
     * state; a tab whose feature the licence lacks, or whose state can't be read, stays closed.
     */
    static void restoreTabs(AppWindow window, List<?> saved) {
        TabManager tabs = window.getTabFolder();
        for (Object entry : saved) {
            TabDescriptorBase state = entry instanceof Map<?, ?> map ? TabDescriptorBase.fromMap(map) : null;
            // Entries that are not maps, states that can't be read and tabs whose feature the
            // licence lacks are skipped silently.
            if (state == null || (state.getAppFeature() != null && !AppRuntime.hasFeature(state.getAppFeature()))) {
                continue;
            }
            Class<?> type;
            try {
                // The class comes from the saved name; String.valueOf turns a missing key into
                // "null", which then fails as an unknown class.
                type = Class.forName(String.valueOf(state.get(TAB_CLASS)));
            } catch (ClassNotFoundException e) {
                Logger.warn("Saved tab of unknown class {}", state.get(TAB_CLASS));
                continue;
            }
            TabContainer container = tabs.getActiveContainer();
            // The tab is created first and handed over with the container and window, so the
            // restored content can attach itself to it.
            ClosableTab tab = tabs.createTab(container);
            Persistable content = Persistable.restore(type, state,
                    new ComponentParams("parent", container, "tabItem", tab, "appWindow", window));
            // Content that isn't a live control gets its tab disposed so no empty tab remains.
            if (!(content instanceof Control control) || control.isDisposed()) {
                tab.dispose();
                continue;
            }
            // The content may already have set itself as the tab's control or set a title; the
            // saved values fill in only what it left empty.
            if (tab.getControl() == null) {
                tab.setControl(control);
            }
            if (tab.getText().isEmpty() && state.get(TAB_TITLE) != null) {
                tab.setText(String.valueOf(state.get(TAB_TITLE)));
            }
            tab.setShowClose(true);
            tabs.addTab(tab);
        }
    }

    /** The class of the content of the folder's selected tab, or null. */
    static Class<?> getTabClass(TabFolder folder) {
        Control content = selectedContent(folder);
        return content == null ? null : content.getClass();
    }

    /** The content of the folder's selected tab when it is of the class, else of any of its tabs; or null. */
    static Object getTabOf(TabFolder folder, Class<?> clazz) {
        if (folder == null || folder.isDisposed()) {
            return null;
        }
        Control selected = selectedContent(folder);
        // The selected tab wins; only otherwise is the first tab in folder order with content of
        // the class returned.
        if (clazz.isInstance(selected)) {
            return selected;
        }
        return Arrays.stream(folder.getTabs()).map(ClosableTab::getControl).filter(clazz::isInstance).findFirst()
                .orElse(null);
    }

    /** The documents view (results) inside the content of the folder's selected tab, or null. */
    static CollectionView getDocsView(TabFolder folder) {
        return findDocsView(selectedContent(folder));
    }

    /**
     * Depth-first search returning the first documents view found, checking a control before its
     * children, in child order.
     */
    private static CollectionView findDocsView(Control control) {
        if (control == null || control.isDisposed()) {
            return null;
        }
        Object candidate = control;
        if (candidate instanceof CollectionView view) {
            return view;
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                CollectionView view = findDocsView(child);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Null for a missing or disposed folder, no selected tab, or a disposed selected tab.
     */
    private static Control selectedContent(TabFolder folder) {
        if (folder == null || folder.isDisposed()) {
            return null;
        }
        ClosableTab tab = folder.getSelectedTab();
        return tab == null || tab.isDisposed() ? null : tab.getControl();
    }
}

package app.eldanex.gui;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import app.utils.connman.Connection;
import app.utils.docsview.CollectionView;
import t3.eldanex.gui.index.IndexTab;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabFolder;
import t3.utils.swt.tabs.TabManager;

/**
 * Finds the open tabs of all windows: by the class of their content, the index tab of a
 * collection, the content of a folder's selected tab and its documents view.
 */
final class TabRegistry {

    private TabRegistry() {
    }

    /** All open tabs of all windows. */
    static Stream<ClosableTab> streamTabs() {
        return TabFolder.allFolders().stream().flatMap(folder -> Arrays.stream(folder.getTabs()))
                .filter(tab -> !tab.isDisposed());
    }

    /** The first open tab whose content is of the class, with that content; null when there is none. */
    static Pair<ClosableTab, Object> findPair(Class<?> clazz) {
        return streamTabs().filter(tab -> clazz.isInstance(tab.getControl()))
                .findFirst().map(tab -> new Pair<ClosableTab, Object>(tab, tab.getControl())).orElse(null);
    }

    /** The open index tab of the collection, with the tab showing it; null when there is none. */
    static Pair<ClosableTab, IndexTab> findIndexTab(Connection connection, String database, String collection) {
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

    private static Control selectedContent(TabFolder folder) {
        if (folder == null || folder.isDisposed()) {
            return null;
        }
        ClosableTab tab = folder.getSelectedTab();
        return tab == null || tab.isDisposed() ? null : tab.getControl();
    }
}

/*
 * Narrows the registry of open tab areas to the folders of this class and its subclasses, and
 * names the active container as the place new tabs go.
 */
package t3.utils.swt.tabs;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

/**
 * The tab area of a window as seen by document tabs, which look themselves up in the tab areas of
 * all windows (one of the names of the window's tab area; see {@link TabFolder}).
 */
public class DocumentTabFolder extends TabDocker {

    public DocumentTabFolder(Composite parent, int style) {
        super(parent, style);
    }

    /** The tab areas of all open windows. */
    public static List<DocumentTabFolder> getAll() {
        // allFolders already leaves out disposed folders and keeps registration order; the filter
        // drops folders made as a plain TabFolder or TabDocker.
        return allFolders().stream().filter(DocumentTabFolder.class::isInstance).map(DocumentTabFolder.class::cast)
                .collect(Collectors.toList());
    }

    /** The container new tabs go to: the active one. */
    public TabContainer getContainer() {
        return getActiveContainer();
    }
}

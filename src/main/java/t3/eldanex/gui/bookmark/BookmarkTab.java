/*
 * Builds the bookmarks tab: a top row with the main toolbar of create, load, edit, duplicate and
 * delete buttons plus a right-aligned toolbar for the info-pane toggle, and below it a filter area
 * and a horizontal splitter holding the BookmarkBrowser and a ResourceInfoPanel. The browser
 * drives the tab through two callbacks: onSelectionChanged feeds the info pane and
 * updateButtonStates sets the toolbar. The TEAM_SHARING flag decides whether the shared-folder
 * button and the info-pane toggle exist, and setEldeRexEnabled adds or removes them at runtime.
 * Only the info-pane visibility is persisted; saveState writes it and the package-private
 * constructor reads it back.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import app.explorer.tree.BookmarkItem;
import app.explorer.tree.GroupNode;
import app.explorer.tree.ResourceItem;
import app.utils.FeatureFlag;
import app.utils.ParentRefreshable;
import t3.eldanex.gui.bookmark.Refreshable;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SashPanel;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.tabs.DocumentTab;

public class BookmarkTab extends DocumentTab implements ParentRefreshable, Refreshable, Persistable {

    /**
     * Loaded once when the class initialises and shared by every tab instance for the Load button.
     */
    private static final Image openIcon = IconRegistry.image(IconKey.Open);

    private final ResourceInfoPanel infoPane;
    private final SashPanel splitter;
    private ToolItem newQueryItem;

    private ToolItem newSharedFolderItem;
    private ToolItem newFolderItem;
    ToolItem loadItem;
    private ToolItem quickEditItem;
    private ToolItem deleteItem;
    private ToolItem duplicateItem;
    private ToolItem infoPaneItem;
    private ToolBar infoToolBar;
    ToolBar toolBar;

    /**
     * setEldeRexEnabled(false) disposes every widget in this list. addSharedFolderItem replaces
     * the list each time it inserts the shared-folder button.
     */
    private List<Widget> eldeRexItems = new ArrayList<>();

    /**
     * The wanted visibility of the info pane. It survives setEldeRexEnabled(false), which only
     * hides the pane, so enabling again restores the earlier state. Saved under showInfoPane.
     */
    protected boolean infoPaneShown = false;

    /**
     * Set once in the constructor by createQueryTargetController, before the info pane exists.
     * setEldeRexEnabled dereferences it without a null check.
     */
    BookmarkBrowser queryTargetController;

    private static final String TAB_NAME = "BookmarkTab";

    /**
     * Finishes construction with initialize(), which the public constructor does not call itself.
     */
    public static BookmarkTab create(Composite parent)
    {
        BookmarkTab tab = new BookmarkTab(parent);
        tab.initialize();

        return tab;
    }

    public BookmarkTab(Composite parent) {
        super(parent, SWT.NONE);


        this.setLayoutData(GridDataBuilder.fillBuilder()
            .indent(4, 4)
            .grab(true, true)
            .build());

        GridLayout layout = GridLayoutBuilder.gridBuilder()
            .build();
        this.setLayout(layout);

        // The toolbar row is created first so it sits above the tree area in the tab's grid
        // layout.
        createToolBar(this);
        SwtUtils.applyDefaults(this);

        Composite treeAndToolbar;
        treeAndToolbar = new Composite(this, SWT.NONE);
        treeAndToolbar.setLayoutData(GridDataBuilder.grabBuilder()
            .grab(true, true)
            .build());
        treeAndToolbar.setLayout(GridLayoutBuilder.gridBuilder()
            .margins(8, 8)
            .spacing(0, 5)
            .build());

        Composite toolbarArea = new Composite(treeAndToolbar, SWT.NONE);
        toolbarArea.setLayoutData(GridDataBuilder.grabBuilder()
            .grab(true, false)
            .build());
        toolbarArea.setLayout(GridLayoutBuilder.rowLayout()
            .columns(3)
            .margins(0, 0)
            .spacing(-1, 0)
            .build());

        splitter = new SashPanel(treeAndToolbar, SWT.HORIZONTAL);
        splitter.setLayoutData(GridDataBuilder.grabBuilder()
            .indent(4, 4)
            .grab(true, true)
            .build());
        splitter.setSashWidth(SwtUtils.scale(8));

        // The browser is created before the info pane, so any control it adds to splitter comes
        // before the pane. toolbarArea is the parent it is given for its own widgets.
        createQueryTargetController(toolbarArea);

        infoPane = new ResourceInfoPanel(splitter);
        // Starts hidden because infoPaneShown is false at this point. The restoring constructor
        // toggles it afterwards if the saved state asks for it.
        infoPane.setVisible(infoPaneShown);

        // With one child, that child gets the whole width. With more children, the first gets 70
        // and the second 30, so the length of the weight array follows the child count.
        if (splitter.getChildren().length == 1) {
            splitter.setWeights(new int[]{100});
        } else {
            splitter.setWeights(new int[]{70, 30});
        }

    }

    /**
     * Restores a saved tab. It builds the widgets through the public constructor, using the parent
     * taken from params, then applies the saved showInfoPane value. A missing value keeps the pane
     * hidden, and with TEAM_SHARING off the saved value is ignored.
     */
    BookmarkTab(BookmarkTabType bookmarkTabData, ComponentParams params) {

        this((Composite) params.getValue("parent"));

        if (bookmarkTabData.getValue("showInfoPane") != null) {
            boolean hasInfoPaneEnabled = (Boolean) bookmarkTabData.getValue("showInfoPane");
            // toggleInfoPane flips the state, so it runs only when the saved value differs from
            // the current false.
            if (FeatureFlag.TEAM_SHARING.isEnabled() && hasInfoPaneEnabled != this.infoPaneShown) {
                this.toggleInfoPane();
            }
        }
    }

    private void createToolBar(Composite parent) {

        // Two columns: the main toolbar grabs the spare width, and infoToolBar is pushed to the
        // right end.
        Composite toolbarArea = new Composite(parent, SWT.NONE);
        toolbarArea.setLayoutData(GridDataBuilder.grabBuilder()
            .grab(true, false)
            .build());
        toolbarArea.setLayout(GridLayoutBuilder.columnLayout()
            .columns(2)
            .margins(8, 5)
            .build());


        toolBar = (ToolBar) WidgetFactory2.FACTORY.createToolBar(toolbarArea);
        toolBar.setLayoutData(GridDataBuilder.grabBuilder().grab(true, false).build());

        // The shared-folder button is inserted at index 0, so it stays first even when
        // setEldeRexEnabled adds it after the other items exist.
        addSharedFolderItem();

        newQueryItem = new ToolItem(toolBar, SWT.PUSH);
        newQueryItem.setImage(IconRegistry.image(IconKey.NewQueryIcon));
        newQueryItem.setText("New query");
        newQueryItem.addSelectionListener(new AddBookmarkListener(this));
        ShortcutUtils.applyTooltipAndRefresh(newQueryItem, "Add a new query", ShortcutAction.BOOKMARK_NEW_QUERY, "");

        newFolderItem = new ToolItem(toolBar, SWT.PUSH);
        newFolderItem.setImage(IconRegistry.image(IconKey.NewBookmarkFolder));
        newFolderItem.setText("New folder");
        newFolderItem.addSelectionListener(new SaveBookmarkSelectionListener(this));
        ShortcutUtils.applyTooltipAndRefresh(newFolderItem, "Add a new folder", ShortcutAction.BOOKMARK_NEW_FOLDER, "");

        SwtUtils.addSeparator(toolBar);

        loadItem = new ToolItem(toolBar, SWT.PUSH);
        loadItem.setImage(openIcon);
        loadItem.setText("Load");
        loadItem.addSelectionListener(new ToolbarSelectionListener(this));
        ShortcutUtils.applyTooltipAndRefresh(loadItem, "Load the selected query", ShortcutAction.BOOKMARK_OPEN_QUERY, "");

        quickEditItem = new ToolItem(toolBar, SWT.PUSH);
        quickEditItem.setImage(IconRegistry.image(IconKey.Edit));
        quickEditItem.setText("Quick edit");
        quickEditItem.addSelectionListener(new QuickEditListener(this));
        ShortcutUtils.applyTooltipAndRefresh(quickEditItem, "Quick edit the selected query", ShortcutAction.BOOKMARK_EDIT_QUERY, "");

        duplicateItem = new ToolItem(toolBar, SWT.PUSH);
        duplicateItem.setImage(IconRegistry.image(IconKey.Duplicate));
        duplicateItem.setText("Duplicate");
        duplicateItem.addSelectionListener(new RefreshSelectionListener(this));
        ShortcutUtils.applyTooltipAndRefresh(duplicateItem, "Duplicate all selected queries and folders", ShortcutAction.BOOKMARK_DUPLICATE, "");

        deleteItem = new ToolItem(toolBar, SWT.PUSH);
        deleteItem.setImage(IconRegistry.image(IconKey.Delete));
        deleteItem.setText("Delete");
        deleteItem.addSelectionListener(new DeleteBookmarkListener(this));
        ShortcutUtils.applyTooltipAndRefresh(deleteItem, "Delete selected folder and queries", ShortcutAction.BOOKMARK_DELETE, "");


        infoToolBar = (ToolBar) WidgetFactory2.FACTORY.createToolBar(toolbarArea);
        infoToolBar.setLayoutData(GridDataBuilder.grabBuilder()
            .align(SWT.END, SWT.CENTER)
            .indent(0, 5)
            .build());
        infoToolBar.setLayout(GridLayoutBuilder.rowLayout().build());

        addInfoPaneItem();
    }

    @Override
    public void refreshAncestors() {
        // Skipped when the browser is null or already disposed.
        if (!SwtUtils.isNullOrDisposed(queryTargetController)) {
            queryTargetController.refreshFilterPanel();
        }
    }

    private void addSharedFolderItem() {
        // Returns early when the button already exists, so repeated enabling never inserts a
        // second shared-folder button.
        if (!SwtUtils.isNullOrDisposed(newSharedFolderItem)){ return; }
        if (FeatureFlag.TEAM_SHARING.isEnabled()){

            // Collected from the toolbar before the insert below. These are the widgets disposed
            // later when sharing is turned off.
            eldeRexItems = SwtUtils.collectItems(toolBar, 0);

            newSharedFolderItem = new ToolItem(toolBar, SWT.PUSH, 0);
            newSharedFolderItem.setImage(IconRegistry.image(IconKey.EldeRexAddFolder));
            newSharedFolderItem.setText("New shared folder");
            newSharedFolderItem.addSelectionListener(new EldeRexListener(this));


        }
    }

    private void addInfoPaneItem() {
        // Without TEAM_SHARING no toggle is created, and infoPaneItem stays null.
        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            infoPaneItem = new ToolItem(infoToolBar, SWT.PUSH);
            infoPaneItem.setImage(IconRegistry.image(IconKey.Info));
            // The label follows the current state, so an item recreated while the pane is shown
            // reads Hide info pane.
            infoPaneItem.setText(infoPaneShown ? "Hide info pane" : "Show info pane");
            infoPaneItem.addSelectionListener(new InfoPaneToggleListener(this));
        }
    }

    /**
     * When enabled is true, recreates the toggle only if it or the pane is null or disposed, then
     * reapplies the saved visibility. When false, disposes the toggle and hides the pane without
     * changing infoPaneShown.
     */
    private void updateInfoPane(boolean enabled){

        if (enabled){
            if (SwtUtils.isNullOrDisposed(infoPaneItem) || SwtUtils.isNullOrDisposed(infoPane)){
                addInfoPaneItem();
                infoPane.setVisible(infoPaneShown);
            }
            return;
        }

        infoPaneItem.dispose();
        infoPane.setVisible(false);


    }

    /**
     * Switches the team-sharing widgets at runtime. Disabling disposes the shared-folder button
     * and the collected widgets, and enabling re-adds the button. Both paths then sync the info
     * pane, the browser's folder filter and the splitter layout.
     */
    public void setEldeRexEnabled(boolean enabled) {

        if(!enabled){
            if(!SwtUtils.isNullOrDisposed(newSharedFolderItem)) {
                newSharedFolderItem.dispose();
            }
            eldeRexItems.forEach( w -> {
                if (!SwtUtils.isNullOrDisposed(w)){
                    w.dispose();
                }
            });

        } else {
            addSharedFolderItem();
        }
        updateInfoPane(enabled);
        queryTargetController.toggleFolderFilter(enabled);

        splitter.layout(true);
    }

    private void updateButtonStates(ShellOwnership ownership) {

        // The shared-folder button follows only the feature flag, not the selection.
        SwtUtils.setEnabledIfPresent(newSharedFolderItem, FeatureFlag.TEAM_SHARING.isEnabled());

        // Example: a single shared bookmark the user cannot write turns load off (shared), quick
        // edit off (shared and not writable), and duplicate and delete off. If the same bookmark
        // is writable, quick edit, duplicate and delete turn on while load stays off.
        boolean isBookmark = ownership.singleSelection && !ownership.folder;

        // Creating a query or a folder needs exactly one selected node that the user can write to.
        SwtUtils.setEnabledIfPresent(newQueryItem, ownership.singleSelection && ownership.writable);
        SwtUtils.setEnabledIfPresent(newFolderItem, ownership.singleSelection && ownership.writable);

        SwtUtils.setEnabledIfPresent(loadItem, ownership.singleSelection && !ownership.folder && !ownership.shared);
        SwtUtils.setEnabledIfPresent(quickEditItem, isBookmark && (!ownership.shared || ownership.writable));
        // Duplicate and delete accept any non-empty, writable selection whose folder flag is
        // false, not just a single item.
        SwtUtils.setEnabledIfPresent(duplicateItem, ownership.hasSelection && !ownership.folder && ownership.writable);
        SwtUtils.setEnabledIfPresent(deleteItem, ownership.hasSelection && !ownership.folder && ownership.writable);


    }



    private void createQueryTargetController(Composite parent) {

        // The browser calls onSelectionChanged when the selection moves and updateButtonStates
        // with the selection's ownership. The other two arguments are passed as null and a no-op.
        queryTargetController = new BookmarkBrowser(this, splitter, parent
            , this::onSelectionChanged,
            this::updateButtonStates, null, v -> {});



    }

    /**
     * Flips infoPaneShown and applies it with redraw suspended. The finally block restores redraw
     * and refreshes the layout even if a step throws.
     */
    public void toggleInfoPane() {

        if (infoPane == null) {return;}


        splitter.setRedraw(false);
        try {
            infoPaneShown = !infoPaneShown;

            // Before showing the pane, updateInfoPane(true) makes sure the toggle item and the
            // pane exist.
            if (infoPaneShown && FeatureFlag.TEAM_SHARING.isEnabled()){
                updateInfoPane(FeatureFlag.TEAM_SHARING.isEnabled());

            }

            if (!SwtUtils.isNullOrDisposed(infoPaneItem)){
                infoPaneItem.setText(infoPaneShown ? "Hide info pane" : "Show info pane");
            }

            // The item's toolbar sits in the top toolbar row. Laying that row out again lets the
            // toolbar resize to the new label.
            Composite infoPaneToolBarGroup = infoPaneItem.getParent().getParent();
            infoPaneToolBarGroup.layout(true, true);

            infoPane.setVisible(infoPaneShown);

            // Selection changes are ignored while the pane is hidden, so when it is shown the
            // current item is pushed in to fill it.
            if (infoPaneShown) {
                if (queryTargetController != null) {
                    onSelectionChanged(queryTargetController.getCurrentItem());
                }
            }
            splitter.layout(true, true);
        } finally {
            splitter.setRedraw(true);
            this.refreshLayout();
        }
    }

    /**
     * Folders are shown at once. Any other item, null included, goes through showInfoForItem,
     * which defers to the display thread.
     */
    private void onSelectionChanged(ResourceItem item) {
        if (!infoPaneShown || infoPane == null) {
            return;
        }
        if (item instanceof GroupNode) {

            showInfoForNode((GroupNode) item);

        } else {
            this.showInfoForItem(item);
        }
    }

    private void showInfoForItem(ResourceItem itemToInfoFor) {

        // Deferred with asyncExec, so the pane updates after the current event finishes. The
        // lambda uses the item captured at call time.
        SwtUtils.asyncExec(SwtUtils.getDisplay(), () -> {
            splitter.setRedraw(false);
            try {
                if (itemToInfoFor instanceof BookmarkItem) {
                    BookmarkItem bookmark = (BookmarkItem) itemToInfoFor;
                    infoPane.showResourceInfo(bookmark);
                    infoPane.showPane(bookmark);
                } else {
                    infoPane.showMessage("");
                }
                splitter.layout(true, true);
            } finally {
                splitter.setRedraw(true);
            }
        });
    }

    /**
     * Runs synchronously, unlike showInfoForItem.
     */
    private void showInfoForNode(GroupNode bookmarkNode) {

        splitter.setRedraw(false);
        try {
            infoPane.showFolder(bookmarkNode);
            infoPane.showPane(bookmarkNode);

            splitter.layout(true);
        } finally {
            splitter.setRedraw(true);
        }

    }


    public boolean isInfoPaneShown() {
        return infoPaneShown;
    }


    @Override
    public void refresh() {
    }

    /**
     * Asks the browser to show the given folder. Ignored while the browser is null.
     */
    public void showNode(GroupNode resourceNode) {

        if (queryTargetController == null) return;

        queryTargetController.updateFolder(resourceNode);
    }

    public static String getSubordinateStateKey() {
        return "bookmarkTab";
    }

    /**
     * Stores only infoPaneShown, under showInfoPane, which is the key the restoring constructor
     * reads back.
     */
    public BookmarkTabType saveState() {

        BookmarkTabType tabType = new BookmarkTabType();

        tabType.setValue("showInfoPane", this.infoPaneShown);
        return tabType;
    }

    @Override
    public boolean isClosable() {
        return false;
    }


    /**
     * Delegates to saveState, so both return the same kind of descriptor.
     */
    @Override
    public TabDescriptorBase getState() {
        return saveState();
    }
}

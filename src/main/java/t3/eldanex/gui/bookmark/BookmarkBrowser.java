/*
 * Shows saved queries in a folder tree with sortable columns, an optional folder selector, a
 * collapsible preview pane and keyboard shortcuts to create, edit, rename, delete and duplicate
 * entries. The constructor dereferences bookmarkModel right after the base constructor returns, so
 * it relies on the base class having called the overridden createModel, createTreeArea and
 * createTreeViewer hooks. After that it builds the folder selector, columns and preview widgets,
 * then reloads the model and selects the default folder. Selection changes refresh the preview and
 * send a fresh ShellOwnership snapshot to stateListener, and the keyboard bindings use such
 * snapshots to decide which actions are enabled. The chosen sort column and direction are saved in
 * AppSettings, and changes to the model rebuild the folder combo through the listener held in
 * refreshAction.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.sql.SqlLanguage;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.BookmarkFolder;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.tasks.background.TaskRunner;
import sharing.ContextProvider;
import sharing.QueryResource;
import t3.explorer.ResourceId;
import t3.explorer.tree.TreeResource;
import app.explorer.tree.BaseTreePanel;
import app.explorer.tree.BookmarkItem;
import app.explorer.tree.GroupNode;
import app.explorer.tree.HashedNode;
import app.explorer.tree.LocalResourcesNode;
import t3.explorer.tree.items.ResourceIds;
import app.explorer.tree.ResourceItem;
import app.explorer.tree.TreeRoot;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.Localizer;
import app.utils.Platform;
import app.utils.QueryTypeLabels;
import t3.utils.dates.DateUtils;
import app.utils.gui.DraftState;
import app.utils.gui.FilterableView;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.bookmarks.BookmarkSaveStatus;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.queries.saved.bookmarks.dialogs.BookmarkSaver;
import t3.utils.queries.saved.bookmarks.dialogs.SqlBookmarkSaver;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SashSplitter;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.syntax.ViewMode;
import t3.utils.telemetry.Telemetry;

/**
 * Besides the tree, this class answers the FilterableView callbacks from its DraftState filter, so
 * filter updates come back through onFilterUpdate and searchBookmarks.
 */
public class BookmarkBrowser extends BaseTreePanel implements FilterableView {    
    /**
     * Sizes the tree columns by weight inside treeComposite: name 40, status 15, last modified 30
     * and last modified by 30.
     */
    private TreeColumnLayout columnLayout;      
    /**
     * Either a QueryTabType or a BookmarkTab in the shown checks; the host type decides which
     * columns exist, which shortcuts are enabled and whether the host is re-laid out after
     * selection.
     */
    final Object host;
    private Composite treeComposite; 
    private Composite contentComposite;
    private Composite previewComposite; 
    /**
     * Wraps the filter composite given to the constructor, and the constructor parameter of the
     * same name shadows this field until the wrapper is built.
     */
    private final DraftState filterPanel;
    /**
     * Assigned only in createModel; hasModel() guards the callers that may run without it.
     */
    NodeTreeContent bookmarkModel;
    private PreviewPane previewer;
    private SashSplitter splitter; 
    /**
     * Receives the current item, or null, once the preview has been updated and after every
     * search.
     */
    private final Consumer selectionHandler;   
    /**
     * Remembers that toggleExpandAll expanded the whole tree for an active filter, so the collapse
     * back to two levels happens only once after the filter clears.
     */
    private boolean allExpanded = false;
    /**
     * Created only when TEAM_SHARING is enabled; index 0 is always the "Show all folders" entry
     * and the root folder names follow it.
     */
    Combo folderCombo;    
    /**
     * Notified with a new ShellOwnership snapshot after selection changes, model changes,
     * duplication and folder selection.
     */
    public Consumer stateListener;
    final Consumer refreshListener;
    boolean dirty=false;
    private Label folderLabel;    
    final Consumer queryListener;    

    final QueryTypeLabels labels;
    /**
     * Shared by every sortable column: addSortableColumn gives it the comparator and direction,
     * and applySortColumn reads the order back for the tree header.
     */
    final NodeComparator sorter = new NodeComparator();

    /**
     * Kept in a field so that the same Runnable instance registered on the model in
     * populateFolderCombo can be removed again in unbindModel.
     */
    Runnable refreshAction;    

    public BookmarkBrowser(Object host,Composite container, 
        Composite filterPanel,
        Consumer<ResourceItem> selectionHandler,
        Consumer<ShellOwnership> stateListener,
        Consumer queryListener,
        Consumer refreshListener) {
        super(AppWindow.getInstance(), container, WidgetFactory2.TREE_WIDGET, ContextProvider.BOOKMARK);
        this.host = host;
        // Supplies the singular and plural names used in the folder label, column headers and
        // preview titles.
        this.labels = QueryTabType.getQueryType(host);

        this.selectionHandler = selectionHandler;        
        this.stateListener=stateListener;
        this.queryListener=queryListener;
        this.refreshListener=refreshListener;     
        
        // Builds the filter widget on the given composite and passes this panel as the view it
        // calls back.
        this.filterPanel = new DraftState(filterPanel, SWT.NONE, this, false,false,false,true);
        this.filterPanel.setMargins(0, FeatureFlag.TEAM_SHARING.isEnabled() ? 15:0, 0, 0);
                        
        // Maps the host to a tab type: a QueryTabType host is used as is, a BookmarkTab becomes
        // BOOKMARK_MANAGER, and any other host leaves null, which never matches BOOKMARK_MANAGER
        // in setupFolderSelector, so no folder label is made.
        QueryTabType tabType=null;
        if (host instanceof QueryTabType)
            tabType=(QueryTabType)host;
        else if (host instanceof BookmarkTab)
            tabType= QueryTabType.BOOKMARK_MANAGER;

        bookmarkModel.configure(true,tabType);

        setupFolderSelector(tabType,filterPanel); 
        // Must be assigned before initFolderFilter runs, because populateFolderCombo registers
        // this field on the model; if the assignment came later, null would be registered.
        this.refreshAction=this::refreshFolderCombo;
        // The preview is reloaded first so the ownership snapshot that follows describes the new
        // selection.
        viewer.addSelectionChangedListener(event -> {   
            refreshPreview(event);
            stateListener.accept(new ShellOwnership(this,true));          
        }); 
                
        // Default-selection events on the tree go to a listener that is given the host and the
        // query listener.
        tree.addSelectionListener(new BookmarkDefaultSelectionListener(this,host,queryListener));
        // Depends on setupFolderSelector having created folderCombo when TEAM_SHARING is enabled.
        initFolderFilter();
        createColumns();
        // The preview header goes below the splitter in contentComposite, while the preview bar
        // becomes a second child of the splitter.
        createPreviewPanel(contentComposite);
        createPreviewBar(splitter);
        // The panel starts with the header below the splitter hidden and excluded from layout.
        hidePreview();
        // The weights array must have one entry per splitter child: one child gives {100}, and the
        // tree plus the preview bar give {60, 40}.
        if (splitter.getChildren().length==1)
            splitter.setWeights(new int[] { 100 });
        else
            splitter.setWeights(new int[] { 60, 40 });        
        registerTreeListeners(tree);
        this.filterPanel.setFilterState(true, false); 
        stateListener.accept(new ShellOwnership(this,true));
        // The filter is attached only after its initial state has been set on the line above.
        bookmarkModel.attachFilter(this.filterPanel);
        bookmarkModel.setContext(host);   
        // The comparator is installed before the first reload so that a saved sort column, already
        // applied to the sorter by addSortableColumn during createColumns, orders the first build.
        viewer.setComparator(sorter); 
        refreshModelTree();
        this.selectRootFolder();
    }

    /**
     * With TEAM_SHARING the label is made only for the bookmark manager and only if no live label
     * exists, so repeated calls from toggleFolderFilter do not stack labels; a new combo is
     * created on every call. Without the flag the filter widget is widened to three columns
     * instead.
     */
    private void setupFolderSelector(QueryTabType tabType,Composite filterPanel) {
        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            if (QueryTabType.BOOKMARK_MANAGER.equals(tabType) && SwtUtils.isDisposedOrNull(folderLabel)) {                                               
                folderLabel = new Label(filterPanel, SWT.NONE);                
                folderLabel.setText(String.format("Show %s from: ",labels.getPluralName()));                
                folderLabel.setLayoutData(GridDataBuilder.fillData().align(SWT.FILL, SWT.CENTER).grab(false,false).build());                               
            } 
            
            // The combo sits in its own one-column composite with a 1-pixel margin on its first
            // side.
            Composite panel=new Composite(filterPanel, SWT.NONE);
            panel.setLayoutData(GridDataBuilder.newData().build());    
            panel.setLayout(GridLayoutBuilder.newLayoutBuilder().margins(1,0,0, 0).build());

            folderCombo= (Combo) WidgetFactory2.COMBO_WIDGET.create(panel);    
            folderCombo.setLayout(GridLayoutBuilder.newLayout().build());       
            folderCombo.setLayoutData(GridDataBuilder.fillData().align(SWT.FILL, SWT.CENTER).build());                                  
        }
        else
            setHorizontalSpan(false);
    }

    /**
     * True narrows the filter widget to one grid column so the label and combo fit beside it;
     * false makes it span three columns. Nothing happens if its layout data is not GridData.
     */
    private void setHorizontalSpan(boolean enable) {
        var layout=this.filterPanel.getLayoutData();
        if (layout instanceof GridData)
            ((GridData) layout).horizontalSpan=(enable ? 1:3);
    }

    /**
     * Each call fills the current combo and adds a new selection listener to it, so it must follow
     * a setupFolderSelector call that created a fresh combo.
     */
    private void initFolderFilter() {
        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            populateFolderCombo();
            folderCombo.addSelectionListener(new PromptContentFactory(this));
        }
    }
    
    /**
     * Enabling returns early when both the label and the combo are still alive; otherwise it
     * narrows the filter, rebuilds the widgets next to the filter widget and refills them.
     * Disabling disposes both widgets and widens the filter back to three columns.
     */
    public void toggleFolderFilter(boolean enable) {
        if (enable && !SwtUtils.isDisposedOrNull(folderLabel) && !SwtUtils.isDisposedOrNull(folderCombo))
            return;
        
        if (enable)
        {
            setHorizontalSpan(true);
            setupFolderSelector(QueryTabType.BOOKMARK_MANAGER,this.filterPanel.getParent());     
            initFolderFilter();   
        }                   
        else
        {
            folderLabel.dispose();            
            folderCombo.dispose();
            setHorizontalSpan(false);
        }               
    }

    /**
     * Every sortable column gets its own listener holding the column's comparator. If the saved
     * sort column matches this column's kind, the saved direction and this comparator are applied
     * right away, so the sort survives a restart.
     */
    private void addSortableColumn(TreeColumn column,BiFunction comparator) {            
        var listener=new SortColumnListener(this,comparator,column);
        column.addSelectionListener(listener);
        var settings=t3.utils.settings.AppSettings.getInstance();
        
        // Look up the saved sort column. If it matches this one, sort and apply to column.
        if (settings.getSortColumnName().equals(ColumnKind.fromName(column.getText())) )
        {
            sorter.applySorter(comparator,settings.getSortDirection());            
            applySortColumn(column);          
        }        
    }

    /**
     * Puts the sort indicator on the column, refreshes the viewer, saves the direction and column
     * kind, then reloads the model. It also runs during construction for the saved column, so the
     * settings are written again at startup.
     */
    void applySortColumn(TreeColumn column) {
        int direction =sorter.getSortOrder();
        tree.setSortColumn(column);
        tree.setSortDirection(direction);
        viewer.refresh();
        
        var settings=t3.utils.settings.AppSettings.getInstance();            
        settings.setSortDirection(direction);
        settings.setSortColumn(ColumnKind.fromName(column.getText()));
        settings.save();                
        refreshModelTree();        
    }

    @Override
    protected TreeViewer createTreeViewer(Tree tree) {
        // Returns the panel's own viewer subclass, bound to this panel.
        return new BookmarkTreeViewer(this,tree);
    }

    /**
     * Builds contentComposite, then a vertical splitter, then treeComposite; the returned
     * composite receives the tree, and its TreeColumnLayout sizes columns by the weights set in
     * the create*Column methods.
     */
    @Override
    protected Composite createTreeArea(Composite container) {
        contentComposite = new Composite(container, SWT.NONE);
        contentComposite.setLayoutData(GridDataBuilder.newData().grab(true, true).build());
        contentComposite.setLayout(GridLayoutBuilder.newLayoutBuilder().spacing(10, 8).build());

        splitter = new SashSplitter(contentComposite, SWT.VERTICAL); 
        splitter.setLayoutData(GridDataBuilder.newData().grab(true, true).build());
        // The sash width is passed through scaling so that the 8-pixel gap grows on high-DPI
        // displays.
        splitter.setSashWidth(SwtUtils.scale(8));               

        treeComposite = new Composite(splitter, SWT.NONE);
        treeComposite.setLayoutData(GridDataBuilder.newData().grab(true, true).build());         
        columnLayout = new TreeColumnLayout();
        treeComposite.setLayout(columnLayout);        

        return treeComposite;
    }
    
    @Override
    protected TreeRoot createModel(ContextProvider context) {
        // Stores the model in the field before returning it, because the constructor uses
        // bookmarkModel immediately after super returns.
        bookmarkModel =new DeferredNodeContent(this,viewer,false,false);
        return bookmarkModel;
    }

    @Override
    protected void attachDoubleClickListener() {
        // Double-click toggles only nodes that have children: an expanded node collapses through
        // all levels, a collapsed one opens one level, and the model is told in both cases so its
        // own record of expanded nodes stays in step.
        viewer.addDoubleClickListener(event -> {
            IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            // A double click on empty space gives an empty selection and does nothing.
            if (sel == null || sel.isEmpty()) 
                return;
            
            Object selItem = sel.getFirstElement();     
            runWithoutRedraw(() -> {
                if (((ITreeContentProvider) viewer.getContentProvider()).hasChildren(selItem)) {
                    if (viewer.getExpandedState(selItem)) {                    
                        viewer.collapseToLevel(selItem, TreeViewer.ALL_LEVELS);    
                        bookmarkModel.collapseNode((ResourceItem)selItem);
                    }
                    else {                    
                        viewer.expandToLevel(selItem,1);
                        bookmarkModel.expandNode((ResourceItem)selItem);
                    }                
                }               
            }); 
            
            return;
        });
    }
    
    public DraftState getFilterPanel() {
        return filterPanel;
    }

    public NodeTreeContent getModel() {
        return bookmarkModel;   
    }

    /**
     * Redraw is switched back on in finally, so an exception in the runnable cannot leave the tree
     * frozen.
     */
    private void runWithoutRedraw(Runnable runnable) {
        tree.setRedraw(false);
        try {
            runnable.run();
        } finally {
            tree.setRedraw(true);
        }
    }

    public void updateFolder(GroupNode folder) {     
        bookmarkModel.updateFolder(folder);       
    }

    /**
     * Checks the root, shared, personal, archive and trash folders in turn and stops at the first
     * one that contains the id.
     */
    public static boolean isBuiltInFolder(UUID folderId) {
        boolean ret=FolderRegistry.ROOT_FOLDER.contains(folderId);        
        if (!ret)
           ret=FolderRegistry.SHARED_FOLDER.contains(folderId);
        if (!ret)
            ret=FolderRegistry.PERSONAL_FOLDER.contains(folderId);        
        if (!ret)
            ret=FolderRegistry.ARCHIVE_FOLDER.contains(folderId);            
        if (!ret)
            ret=FolderRegistry.TRASH_FOLDER.contains(folderId);
        return ret;
    }

    /**
     * Root names fill the combo and "Show all folders" is inserted at index 0, pushing them down.
     * For example, roots A and B give ["Show all folders", "A", "B"] with index 0 selected, which
     * means no folder filter. The model listener is registered here and removed when the tree is
     * disposed.
     */
    private void populateFolderCombo() {
        if (bookmarkModel != null)
            folderCombo.setItems(bookmarkModel.getRoots()
                .stream()
                .map(ResourceItem::getName)
                .toArray(String[]::new));
        
        folderCombo.add("Show all folders",0);
        
        folderCombo.select(0);
        viewer.resetFilters();        
        getModel().addListener(refreshAction);

        getTree().addDisposeListener(e -> unbindModel());
    }

    public void unbindModel() {
        if (getModel() != null)
            getModel().removeListener(refreshAction);
    }

    /**
     * Does nothing without TEAM_SHARING. It keeps the selected text, rebuilds the list from the
     * current roots and reselects by text, falling back to index 0. For example, with "B" selected
     * at index 2 and B then removed, indexOf gives -1 and "Show all folders" is chosen. It then
     * fires a Selection event so the combo's listener applies the choice.
     */
    private void refreshFolderCombo() {
        if (!FeatureFlag.TEAM_SHARING.isEnabled())
            return;

        SwtUtils.runSafely(folderCombo,() -> {                        
            int selection=folderCombo.getSelectionIndex();
            String text=folderCombo.getItem(selection);
            folderCombo.setItems(bookmarkModel.getRoots()
                .stream()
                .map(ResourceItem::getName)
                .toArray(String[]::new));
            folderCombo.add("Show all folders",0);
            int toSelect=folderCombo.indexOf(text);
            if (toSelect<0 || toSelect>=folderCombo.getItemCount())
                toSelect=0;

            folderCombo.select(toSelect);
            folderCombo.notifyListeners(SWT.Selection,new Event());
        });
    }

    public boolean isInFolder(ResourceItem parent, ResourceItem item) {
        return isAncestor(parent,item);
    }

    /**
     * Walks up the parent chain recursively. With item under F1 under Root, isAncestor(Root, item)
     * finds that F1 is not Root, recurses on F1 and finds that its parent equals Root, so it
     * returns true. It returns false for null arguments or once an item without a parent is
     * reached, and an item is never its own ancestor.
     */
    public boolean isAncestor(ResourceItem folder, ResourceItem item) {    
        if (item==null || folder==null || item.getParent()==null)
            return false;
        
        if (Objects.equals(folder, item.getParent()))
            return true;

        return isAncestor( folder, item.getParent());     
    }
    
    /**
     * Local entries open the details dialog; all others open the SQL bookmark dialog.
     */
    public CompletableFuture editBookmark(BookmarkItem query) {
        if (query.isLocal())
            return editBookmarkDetails(query);                                            
         else
            return editSqlBookmark(query);                    
    }   

    /**
     * If the feature prompt is declined, the returned future is already completed with
     * BOOKMARK_NOT_SAVED. Otherwise it completes with the dialog's result once the entry has
     * loaded and the dialog has closed.
     */
    final CompletableFuture editBookmarkDetails(BookmarkItem query) {
    if (!AppRuntime.promptForFeature(tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY))
        return CompletableFuture.completedFuture(BookmarkSaveStatus.BOOKMARK_NOT_SAVED);  
    return query.loadEntry()                   
                    .thenCompose(entry -> { 
                        CompletableFuture<BookmarkSaveStatus> resStatus =new CompletableFuture<BookmarkSaveStatus>() ;
                        // thenCompose runs on whichever thread completes loadEntry. The dialog, the
                        // folder selection and the editor update are therefore posted to the
                        // tree's display thread with runLater.
                        SwtUtils.runLater(tree,() -> {                              
                            resStatus.complete(new BookmarkSaver(tree.getShell(),entry).openDialog());                            
                            // After the dialog closes, the tree selects the entry's folder and
                            // open editor tabs are brought in line with the stored entry.
                            selectFolderById(entry.getId());
                            updateBookmarkReferences(entry);
                        });
                        return resStatus;
                    });              
    }

    /**
     * Same flow as editBookmarkDetails, but a missing resource also yields BOOKMARK_NOT_SAVED, and
     * a resource whose owner type is the SQL type additionally needs the SQL_QUERY feature.
     */
    private CompletableFuture editSqlBookmark(BookmarkItem query) {
    if (!AppRuntime.promptForFeature(tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY))
        return CompletableFuture.completedFuture(BookmarkSaveStatus.BOOKMARK_NOT_SAVED);       
    TreeResource source=query.getResource();
        if (source==null)
            return CompletableFuture.completedFuture(BookmarkSaveStatus.BOOKMARK_NOT_SAVED);

    if (SqlLanguage.getSqlType().equals(source.getOwnerInfo().getType()) && !AppRuntime.promptForFeature(tree.getShell(), Feature.SQL_QUERY))
        return CompletableFuture.completedFuture(BookmarkSaveStatus.BOOKMARK_NOT_SAVED);                
        return query.loadEntry()                   
                        .thenCompose(entry ->  { 
                            // As in editBookmarkDetails, the dialog and the follow-up work are
                            // posted to the tree's display thread, and this future carries their
                            // result back.
                            CompletableFuture<BookmarkSaveStatus> resStatus =new CompletableFuture<BookmarkSaveStatus>() ;
                            SwtUtils.runLater(tree,() -> {                                              
                                resStatus.complete(new SqlBookmarkSaver(tree.getShell(),entry).openDialog());
                                selectFolderById(entry.getId());
                                updateBookmarkReferences(entry);
                            });
                        return resStatus;
                    });
    }

    /**
     * Reloads the entry from its store; if the stored copy equals the given one, open tabs are
     * left alone. Otherwise every open QueryTabEditor showing the same id is updated from the
     * store.
     */
    public void updateBookmarkReferences(BookmarkEntry ent) {
        if (ent == null)
            return;

        BookmarkEntry current=ent.getStore().findById(ent.getId());
        if (ent.equals(current))
            return;

        AppWindow.getInstance().streamTabs()
            .filter(t -> {
                if (t instanceof QueryTabEditor) {
                    QueryTabEditor ed=(QueryTabEditor) t;
                    if (ed.getEditor() == null || ed.getEditor().getEntry() == null) 
                        return false;                    
                    return ed.getEditor().getEntry().getId().equals(ent.getId());
                }
                return false;
            })                        
            .map(n -> (QueryTabEditor)n)
            .forEach(t -> { 
                // A null stored copy means the entry is gone from the store, so the editor is
                // cleared.
                if (current == null)
                    t.getEditor().clear();
                else {
                    // The editor gets the stored entry when its content or name differs, and is
                    // locked only for a content difference; the view is updated in every case.
                    if (!current.isSameAs(ent) || !current.getName().equals(ent.getName())) {
                        t.getEditor().setEntry(current);                                    
                        if (!current.isSameAs(ent))
                            t.getEditor().lockEditing();
                    }
                    t.getView().setEntry(current);
                    t.getView().refresh();
                }               
            });
    }

    public boolean hasModel() {
        return bookmarkModel!=null;
    }    

    /**
     * Ids outside the built-in folders fall back to selecting the root folder; built-in folder ids
     * are handed to refreshNodes as strings.
     */
    public void selectFolderById(UUID folderId) {
        if (!hasModel())
            return;

        if (!isBuiltInFolder(folderId))      {
            this.selectRootFolder();
            return;
        }
                        
        bookmarkModel.refreshNodes(Collections.singletonList(folderId.toString()));
    }
    
    public void selectRootFolder() {    
        selectFolder((ResourceItem) bookmarkModel.getDefaultNode());        
    }

    /**
     * A null folder leaves the selection unchanged, but the ownership snapshot is still sent. A
     * BookmarkTab host is re-laid out with changed and all flags set.
     */
    public void selectFolder(ResourceItem folder) {
        if (folder!=null) 
        {            
            viewer.setSelection(new StructuredSelection(folder));
            updatePreview();
            if (host instanceof BookmarkTab)
                ((BookmarkTab)host).layout(true,true);
        }
        stateListener.accept(new ShellOwnership(this,true));
    }

    /**
     * Folders get a new query saved into them and queries get a copy saved from their resource;
     * any other node returns false without a dialog.
     */
    public boolean createBookmark(ResourceItem selection) {   
        if (selection instanceof GroupNode)
            return createBookmarkInFolder((GroupNode)selection);        
        else if (selection instanceof BookmarkItem)
            return createBookmarkForQuery((BookmarkItem)selection);

        return false;
    }
    
    /**
     * Local-resources nodes save into the default folder and hashed nodes into the folder resolved
     * from their owner id; any other folder node yields no resource and returns false without a
     * dialog. After the dialog the model refreshes with the new id, or with an empty list on
     * cancel, and the method returns true only if an entry was saved.
     */
    public boolean createBookmarkInFolder(GroupNode selection) {  
    if (!AppRuntime.promptForFeature(tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY))
        return false;  
    QueryResource res=null;
        if (selection instanceof LocalResourcesNode)
            res=FolderRegistry.getDefaultFolder().getResource();
        else if (selection instanceof HashedNode)        
            res=FolderRegistry.resolve(((HashedNode)selection).getOwnerId()).getResource();
        
        if (res!=null)
        {
            SaveQueryDialog dialog=new SaveQueryDialog(tree.getShell(),res);
            BookmarkEntry result=null;
            if (dialog.open()==Window.OK)
                result=dialog.getResult();                        

            if (hasModel()) {
                bookmarkModel.refreshNodes(result==null ? new ArrayList<String>():Collections.singletonList(result.getId().toString()));
            }
    
            return result!=null;
        }
        return false;
    }
    
    /**
     * The dialog opens only when the selected item's resource is a QueryResource. The model is
     * refreshed either way, and true is returned only when the dialog produced an entry.
     */
    public boolean createBookmarkForQuery(BookmarkItem selection) {    
    if (!AppRuntime.promptForFeature(tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY))
        return false;   
    BookmarkEntry result=null;

        QueryResource source=null;                
        TreeResource owner=selection.getResource();
        if (owner instanceof QueryResource)            
            source=(QueryResource)owner;        

        if (source!=null) {
            SaveQueryDialog dialog=new SaveQueryDialog(tree.getShell(),source);           
            if (dialog.open()==Window.OK)        
                result=dialog.getResult();                                
        }

        if (hasModel()) {
            bookmarkModel.refreshNodes(result==null ? new ArrayList<String>():Collections.singletonList(result.getId().toString()));
        }

        return result!=null;
    }
       
    @Override
    public void populateContextMenu(Menu rootMenu,ResourceItem resourceItem) {
        // The menu is built from a snapshot taken when it opens; folderOrLocked is true only for
        // an active panel whose selection is a folder or a locked entry.
        ShellOwnership ownership=new ShellOwnership(this,true);                
        boolean folderOrLocked=ownership.active && (ownership.folderSelected || ownership.locked);
        
        resourceItem.bindAction(new ContextMenuPopulator(this,rootMenu,folderOrLocked,ownership));            
    }
    
    @Override
    protected void bindKeyboardActions(Tree tree, ShortcutTable shortcutTable) {
        // Each enabledWhen check below builds a new ShellOwnership, so it reflects the selection
        // at the moment the shortcut is evaluated.
        super.bindKeyboardActions(tree, shortcutTable);        
        
        // New query works only inside a BookmarkTab host. The selection is revealed first, and
        // telemetry is logged only when a bookmark was actually created.
        shortcutTable.bindAction(ShortcutAction.BOOKMARK_NEW_QUERY)
            .enabledWhen(() -> {
                ShellOwnership ownership=new ShellOwnership(this,true);              
                return ownership.active && host instanceof BookmarkTab;
            })            
            .runAction(() -> {               
                ResourceItem selection= this.getCurrentItem();                
                if (selection!=null)       
                {              
                    revealItem(selection);
                    if (this.createBookmark(selection))
                        Telemetry.INSTANCE.logBookmarkAdded(getManagerType(),HistoryAction.KEYBOARD_SHORTCUT);
                }          
            });

        // New folder: the callback stores the created folder only on success, and the check
        // afterwards sees it only if addFolder ran the callback before returning.
        shortcutTable.bindAction(ShortcutAction.BOOKMARK_NEW_FOLDER)
            .enabledWhen(() -> {          
                ShellOwnership ownership=new ShellOwnership(this,true);                
                return ownership.active;         
            })
            .runAction(() ->  {             
                ResourceItem selection= this.getCurrentItem();  
                AtomicReference dup=new AtomicReference<>();
                if (selection!=null)                  
                {
                    revealItem(selection);                
                    QueryFolderActions.addFolder(selection,tree.getShell(),(BiConsumer<Boolean, BookmarkFolder>) (result,folder) -> {
                        if (result)                        
                            dup.set(folder);
                    });    
                    if (dup.get()!=null)
                        this.selectFolderById(((BookmarkEntry) dup.get()).getId());                        
                }                                    
            });

        // Edit needs an active panel, an unlocked entry and no folder selected; only the first
        // selected query is edited, and its future is handed to telemetry.
        shortcutTable.bindAction(ShortcutAction.BOOKMARK_EDIT_QUERY)
            .enabledWhen(() -> {           
                ShellOwnership ownership=new ShellOwnership(this,true);              
                return ownership.active && !ownership.locked && !ownership.folderSelected;
            })            
            .runAction(() ->  {                           
                List selection= this.getSelectedQueryList();
            if (!selection.isEmpty())
                Telemetry.INSTANCE.logEditBookmarkOpenedAndBookmarkEdited(getManagerType(), HistoryAction.KEYBOARD_SHORTCUT, editBookmark((BookmarkItem)selection.get(0)));                                     
            });                        
                      
        // Rename always goes through the details dialog, whether the query is local or not, and
        // also uses only the first selected query.
        shortcutTable.bindAction(ShortcutAction.BOOKMARK_RENAME)
            .enabledWhen(() -> {          
                ShellOwnership ownership=new ShellOwnership(this,true);              
                return ownership.active && !ownership.locked;
            })            
            .runAction(() ->  {                           
                List selection= this.getSelectedQueryList();
                if (!selection.isEmpty())         
                    Telemetry.INSTANCE.logEditBookmarkOpenedAndBookmarkEdited(getManagerType(), HistoryAction.KEYBOARD_SHORTCUT, editBookmarkDetails((BookmarkItem)selection.get(0)));
            });                

            // Delete in a BookmarkTab host needs a deletable, unlocked selection; other hosts also
            // refuse read-only folders. The root folder is selected once deletion has been
            // confirmed and scheduled.
            shortcutTable.bindAction(ShortcutAction.BOOKMARK_DELETE)
            .enabledWhen(() -> { 
                ShellOwnership ownership=new ShellOwnership(this,true);                            
                if (host instanceof BookmarkTab)
                    return ownership.deletable && !ownership.locked;
                else
                    return ownership.deletable && !ownership.locked && !ownership.readOnlyFolder;              
            })            
            .runAction(() -> {
                    if (!this.getSelectedQueryList().isEmpty()) {
                        if (this.deleteSelectedBookmarks())
                            this.selectRootFolder();
                    }
                });

        // Duplicate is offered only in a BookmarkTab host, for deletable and unlocked selections.
        shortcutTable.bindAction(ShortcutAction.BOOKMARK_DUPLICATE)
            .enabledWhen(() -> {                
                ShellOwnership ownership=new ShellOwnership(this,true);              
                return ownership.deletable && !ownership.locked && host instanceof BookmarkTab;              
            })            
            .runAction(() -> {                     
                    duplicateBookmarks();
                });
    }

    @Override
    protected void updateFolderPanel() {
        filterPanel.refreshFilterPanel();
    }

    /**
     * Unlike the constructor's mapping, any host that is not a QueryTabType reports
     * BOOKMARK_MANAGER, so telemetry always gets a type.
     */
    final QueryTabType getManagerType() {
        if (host instanceof QueryTabType)
            return (QueryTabType)host;
        return QueryTabType.BOOKMARK_MANAGER;
    }

    /**
     * Builds the prompt from the count: 1 adds "the " before "selected" and uses the singular
     * form, while larger counts use Localizer's plural form without "the ".
     */
    boolean confirmDelete(int count) {
        return MessageDialogs.confirmOk(tree.getShell(),"Confirmation","Are you sure you would like to delete "+(count==1 ? "the ":"")+"selected "+Localizer.pluralize("item", count)+"?");            
    }

    /**
     * Stops if the tree is disposed or the feature prompt is declined. Only BookmarkItem data from
     * the selected tree items is duplicated, so selected folders are ignored.
     */
    public void duplicateBookmarks() {        
        if (tree.isDisposed())
            return;

    if (!AppRuntime.promptForFeature(tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY))
        return;
        List<BookmarkItem> bookmarks=Arrays.stream(tree.getSelection())
                .map(Widget::getData)
                .filter(BookmarkItem.class::isInstance)
                .map(BookmarkItem.class::cast)
                .toList();        

        // Filled by each duplicate future as it completes; the join below waits for all of them
        // before the tree is touched.
        Set<BookmarkEntry> items=new HashSet<>();

        // Blocks until every selected query has been copied in the store. The set holds the copies.
        TaskRunner.runBlocking(() -> CompletableFuture.allOf(bookmarks.stream()
            .map(bookmark -> bookmark.duplicate().thenAccept(items::add))
            .toArray(CompletableFuture[]::new))
            .join());

        if (hasModel()) {
            bookmarkModel.clearPending();
            // Selected bookmarks are removed from the model first. Then the tree is rebuilt from the
            // store and the copies are selected.
            bookmarkModel.removeResources(bookmarks.stream()
            .filter(b -> b.getResource() != null)
            .map(ResourceIds::toResourceId)
            .toList());
        }                
        
        // The copies' resource ids are turned into id strings and passed to refreshNodes.
        bookmarkModel.refreshNodes(FolderRegistry.toResourceIds(items)
        .stream()
        .map(ResourceId::getId)        
        .map(UUID::toString).toList());
        
        stateListener.accept(new ShellOwnership(this,true));        
    }

    /**
     * Returns false for an empty selection or a declined confirmation. Otherwise it returns true
     * at once, while the deletion itself runs asynchronously off the UI thread.
     */
    public boolean deleteSelectedBookmarks() {
        List<BookmarkItem> selection=this.getSelectedQueries();
        if (selection == null || selection.isEmpty()) {
            Logger.debug("No item selected");
            return false;
        }        

        if (!confirmDelete(selection.size())) 
            return false;        

        final List<QueryResource> selected=selection
            .stream()
            .map(ResourceIds::getResource)                
            .filter(QueryResource.class::isInstance)
            .map(QueryResource.class::cast)
            .toList();                            

        CompletableFuture.runAsync(() -> {
            List<UUID> selectedIds=new ArrayList<>();
            List<QueryResource> resources=new ArrayList<>();
            // A resource whose owner key matches an id already collected is recorded but not
            // queued for deletion. For example, [A(id a), B(owner key a)] queues only A, while the
            // reverse order queues both, because a is not yet collected when B is checked.
            for(QueryResource resource : selected)
            {
                if (selectedIds.contains(resource.getOwnerInfo().getOwnerKey()))
                    selectedIds.add(resource.getOwnerInfo().getId());
                else
                {
                    selectedIds.add(resource.getOwnerInfo().getId());
                    resources.add(resource);
                }
            }          

            FolderRegistry.deleteAll(resources);
        });        

        return true;
    }

    /**
     * Header shown below the splitter while the preview is open: a title label and a collapse
     * button. Mouse listeners on both the composite and the label let the whole header react to
     * clicks.
     */
    protected void createPreviewPanel(Composite parent) {
        previewComposite = new Composite(parent, SWT.BORDER);
        previewComposite.setLayout(GridLayoutBuilder.newLayout().numColumns(2).build());
        previewComposite.setLayoutData(GridDataBuilder.fillData().grab(true, false).align(SWT.FILL,SWT.CENTER).build());
        previewComposite.addMouseListener(new DoubleClickAdapter(this));
        
        Label selectedLabel = new Label(previewComposite, SWT.NONE);            
        selectedLabel.setText(String.format("%s preview",labels.getSingularName()));
        selectedLabel.setLayoutData(GridDataBuilder.fillData().align(SWT.LEFT, SWT.CENTER).grab(true,false).build());
        selectedLabel.addMouseListener(new DoubleClickAdapter(this));                

        ToolBar toolbar = (ToolBar) WidgetFactory2.TOOLBAR_WIDGET.create(previewComposite);

        ToolItem groupSelector = new ToolItem(toolbar, SWT.PUSH);
        groupSelector.setImage(IconRegistry.getImage(IconKey.CollapseUp));                  
        groupSelector.addSelectionListener(new HoverCanvas(this));
    }
    
    /**
     * Setting heightHint to 0 and exclude to true takes the header out of the grid layout, and the
     * full re-layout applies the change to all descendants; the splitter's maximized control is
     * cleared at the same time.
     */
    protected void hidePreview() {
        splitter.setMaximizedControl(null);          
        GridData data= (GridData)previewComposite.getLayoutData();
        data.heightHint=0;
        data.exclude=true;
        previewComposite.setVisible(false);        
        contentComposite.layout(true,true);
    }

    /**
     * Builds the splitter's second child: a header row with the title and an expand button,
     * followed by the preview pane. The header is bordered with the themed "smooth-border" color,
     * or system gray as fallback.
     */
    protected void createPreviewBar(Composite parent) {
        Composite previewBar = new Composite(parent, SWT.BORDER);
        previewBar.setLayout(GridLayoutBuilder.newLayout().marginSize(0, 0).spacing(0, 0).build());
        previewBar.setLayoutData(GridDataBuilder.fillData().grab(true, false).align(SWT.FILL,SWT.CENTER).build());

        Composite previewBar2 = new Composite(previewBar, SWT.NONE);
        previewBar2.setLayout(GridLayoutBuilder.newLayout().numColumns(2).build());
        previewBar2.setLayoutData(GridDataBuilder.fillData().grab(true, false).align(SWT.FILL,SWT.CENTER).build());        
        previewBar2.addMouseListener(new DoubleClickListener(this));   
        previewBar2.addPaintListener(e -> 
        {
            SwtUtils.drawBorder(e.gc, previewBar2, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, true, false, false);                
        });

        Label selectedLabel = new Label(previewBar2, SWT.NONE);        
        selectedLabel.setText(String.format("%s preview",labels.getSingularName()));
        selectedLabel.setLayoutData(GridDataBuilder.fillData().align(SWT.LEFT, SWT.CENTER).grab(true,false).build());
        selectedLabel.addMouseListener(new DoubleClickListener(this));        

        ToolBar toolbar = (ToolBar) WidgetFactory2.TOOLBAR_WIDGET.create(previewBar2);

        ToolItem groupSelector = new ToolItem(toolbar, SWT.PUSH);
        groupSelector.setImage(IconRegistry.getImage(IconKey.ExpandDown));                  
        groupSelector.addSelectionListener(new ExpandPreviewListener(this));

        createPreviewer(previewBar);
    }

    /**
     * Reverses hidePreview: the tree composite becomes the splitter's maximized control and the
     * lower header is put back into layout at its default height.
     */
    protected void showPreview() {
        splitter.setMaximizedControl(treeComposite);                  
        GridData data= (GridData)previewComposite.getLayoutData();
        data.heightHint=SWT.DEFAULT;        
        data.exclude=false;
        previewComposite.setVisible(true);        
        contentComposite.layout(true,true);
    }

    private void createPreviewer(Composite container) {
        // The preview pane is placed below the preview bar's header and gets the host.
        previewer = new PreviewPane(container,host);        
    }
    
    /**
     * Columns are always created in this order: name, status (with TEAM_SHARING and a BookmarkTab
     * host), last modified, and last modified by (same conditions). The order matters because the
     * status icon painter below finds its x position from the widths of the columns to its left.
     */
    private void createColumns() {                    
        TreeViewerColumn nameColumn=createNameColumn();        
        TreeViewerColumn statusColumn=null;
        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            if (host instanceof BookmarkTab) {
                statusColumn=createStatusColumn();
            }            
        }         
        
        createLastModifiedColumn();        
        
            if (FeatureFlag.TEAM_SHARING.isEnabled()) {                
                if (host instanceof BookmarkTab)
                    createLastModifiedByColumn();             

            if (FeatureFlag.TEAM_SHARING.isEnabled() && host instanceof BookmarkTab) {
                if (!Platform.isLinux()) {
                final TreeViewerColumn sc=statusColumn;           
                // Draws the status icons directly onto the visible rows
                tree.addPaintListener(e -> {
                    if (tree.getItemCount() == 0) return;                

                int rowHeight=tree.getItemHeight();
                
                int itemStartY =  nameColumn.getColumn().getWidth() + (sc !=null ? sc.getColumn().getWidth()/2:0) -8;
                    int rowIndex = 0;                
                    Point pt = new Point(0, 0);                    
                    while (true) {
                        TreeItem item = tree.getItem(pt);                        
                        if (item == null) 
                            break; // no more rows
                    
                    ResourceItem data = (ResourceItem) item.getData();
                        if (data == null) 
                            break;

                        Image img=this.getStatusImage(data);                          
                        if (img!=null) {                                                    
                        e.gc.drawImage(img, itemStartY, 3+(rowHeight * rowIndex));                                    
                        }                    
                        
                        rowIndex++;
                        pt.y+=rowHeight;
                    }                
                });           
                }
            }
    }

    }

    /**
     * Sorts by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    private TreeViewerColumn createNameColumn() {        
        TreeViewerColumn col = new TreeViewerColumn(viewer, SWT.NONE);        
        columnLayout.setColumnData(col.getColumn(), new ColumnWeightData(40));                          
        col.getColumn().setText(ColumnKind.NAME.getDescription(labels));      
        col.setLabelProvider(new NodeLabelProvider(this));
        addSortableColumn(col.getColumn(),(BiFunction<BookmarkItem,BookmarkItem,Integer>)(p1, p2) -> p1.getName().compareTo(p2.getName()));     
        return col;
    }

    /**
     * On Linux the column is 30 pixels wide and its own label provider renders it; elsewhere it is
     * 55 pixels wide and the tree paint listener draws the icons. Tooltips are enabled for the
     * whole viewer.
     */
    private TreeViewerColumn createStatusColumn() {        
        TreeViewerColumn col = new TreeViewerColumn(viewer, SWT.NONE);
        columnLayout.setColumnData(col.getColumn(), new ColumnWeightData(15));              
        col.getColumn().setText(ColumnKind.STATUS.getDescription(labels));
        col.getColumn().setWidth(Platform.isLinux() ? 30:55);   
        col.getColumn().setResizable(false);
        col.setLabelProvider(Platform.isLinux() ? new ContextOwner(this) : new ShellDisposeCheck());     
        ColumnViewerToolTipSupport.enableFor(viewer);                       
        return col;
    }    
    
    /**
     * Only non-local queries get an icon: the lock icon when the QueryResource has lock info,
     * otherwise the dot. Folders and local queries get null.
     */
    public Image getStatusImage(ResourceItem element) {
        if (element instanceof BookmarkItem)
        {
            BookmarkItem query= (BookmarkItem)element;
            if (query.isLocal())
                return null;                                
            
            TreeResource res=query.getResource();
            if ((res instanceof QueryResource) && ((QueryResource)res).getLockInfo()!=null)
                return IconRegistry.getImage(IconKey.LockLocked);           
            else
                return IconRegistry.getImage(IconKey.SliderDotEnabled);  
        }            
        
        return null;
    }

    private void createLastModifiedColumn() {
        TreeViewerColumn col = new TreeViewerColumn(viewer, SWT.NONE);
        columnLayout.setColumnData(col.getColumn(), new ColumnWeightData(30));       
        col.getColumn().setText(ColumnKind.LAST_MODIFIED.getDescription(labels));     
        col.setLabelProvider(new DateColumnLabelProvider(this));
        // Sorts by last-modified time through DateUtils.compare.
        addSortableColumn(col.getColumn(), (BiFunction<BookmarkItem,BookmarkItem,Integer>) (p1, p2) -> DateUtils.compare(p1.getMetadata().getLastModified(), p2.getMetadata().getLastModified()));        
    }

    private void createLastModifiedByColumn() {
        TreeViewerColumn col = new TreeViewerColumn(viewer, SWT.NONE);
        columnLayout.setColumnData(col.getColumn(), new ColumnWeightData(30));
        col.getColumn().setText(ColumnKind.LAST_MODIFIED_BY.getDescription(labels));        
        col.setLabelProvider(new OwnerLabelProvider(this));    
        // Equal names, including two nulls, compare as 0, and a null name sorts before any string.
        // For example, null against "x" gives -1, and "a" against "b" uses String.compareTo.
        addSortableColumn(col.getColumn(),(BiFunction<BookmarkItem,BookmarkItem,Integer>)(p1, p2) ->  {
            String left=p1.getMetadata().getLastModifiedBy();
            String right=p2.getMetadata().getLastModifiedBy();
            if (Objects.equals(left,right)) return 0;
            else if (left==null)
                return -1;
            else if (right==null)
                return 1;
            else
                return left.compareTo(right);                                                
        });        
    }    

    /**
     * A null event is ignored; any other event triggers a full preview update.
     */
    private void refreshPreview(EventObject event){    
        if (event == null)
            return;
          
        updatePreview();         
    }    
    
    /**
     * Does nothing if the feature prompt is declined. A folder or an empty selection clears the
     * preview in JSON mode and notifies the handler at once. A query loads its entry
     * asynchronously and shows it in SQL mode when its type is the SQL type; otherwise, including
     * when the entry is null, JSON mode is used.
     */
    final void updatePreview()
    {    
    if (!AppRuntime.promptForFeature(tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY))
        return;  
    ResourceItem item=getCurrentItem();        
    
    if (previewer!=null && ( item==null || item instanceof GroupNode)) {             
        previewer.setMode(ViewMode.JAVA_JSON);
        previewer.setEntry(null);

        selectionHandler.accept(item);
    }  
    else if (item instanceof BookmarkItem)
    {   
        ((BookmarkItem) item).loadEntry()
            .thenAccept(entry-> {
                ViewMode mode= entry!=null && entry.getType().equals(SqlLanguage.getSqlType()) ?
                    ViewMode.SQL : ViewMode.JAVA_JSON;                
                // The loaded entry arrives on whichever thread completes the load, so the preview
                // and handler updates run through runSafely on the tree.
                SwtUtils.runSafely(tree, () -> {                        
                    previewer.setMode(mode);
                    previewer.setEntry(entry); 

                    selectionHandler.accept(item);
                });
            });        
    }
    }

    /**
     * Counts only top-level items, so a tree with collapsed roots is not empty.
     */
    public boolean isEmpty() {
        if (tree == null)
            return true;
        return tree.getItems().length==0;
    }

    public Tree getTree() {
        return tree;
    }

    /**
     * Keeps only BookmarkItem data from the selected rows, so folders are skipped; it returns an
     * empty list if there is no tree.
     */
    public List getSelectedQueries() {
        if (tree==null)
            return Collections.emptyList();

        TreeItem[] selectedItems = tree.getSelection();            

        List ret=new ArrayList<>();
        for (TreeItem item : selectedItems)
        {
            Object target = item.getData();                    
            if (target instanceof BookmarkItem) 
                ret.add((BookmarkItem)target);                    
        }        
        return ret;
    }

    /**
     * Gives the same result as getSelectedQueries: selected BookmarkItems in selection order, and
     * empty when there is no tree.
     */
    public List getSelectedQueryList() {
        if (tree==null)
            return Collections.emptyList();

        TreeItem[] selectedItems = tree.getSelection();
        List ret=new ArrayList<>();
        for (TreeItem item : selectedItems)
        {
          Object target = item.getData();
          if (target instanceof BookmarkItem) 
              ret.add((BookmarkItem)target);
        }                
        return ret;
    }

    /**
     * Folders and local queries are expanded themselves; any other query expands its parent folder
     * instead. Nothing is expanded if the target is already open.
     */
    public void revealItem(ResourceItem resource) {
        if (resource instanceof GroupNode  || (resource instanceof BookmarkItem &&((BookmarkItem)resource).isLocal()) )
        {
            if (!viewer.getExpandedState(resource))
                ExpandHelper.expand(resource);
        } else {
            assert(resource instanceof BookmarkItem);
            ResourceItem folder=resource.getParent();

            if (!viewer.getExpandedState(folder))
                ExpandHelper.expand(folder);
        }
    }
    
    /**
     * A single selected folder wins; otherwise the first selected query is returned, and null if
     * there is neither. For example, two selected folders give null.
     */
    public ResourceItem getCurrentItem() {
        return (getSingleSelectedFolder()!= null) ? getSingleSelectedFolder() : ( !getSelectedQueryList().isEmpty() ? ((ResourceItem)getSelectedQueryList().get(0)) : null);
    }    
    
    /**
     * Returns a folder only when exactly one row is selected and its data is a GroupNode; a single
     * query row gives null.
     */
    public GroupNode getSingleSelectedFolder() {
        GroupNode ret=null;
        if (tree == null )
            return ret;        
        
        TreeItem[] selectedItems = tree.getSelection();
        if (Arrays.stream(selectedItems).count()==1){           
            for (TreeItem item : selectedItems)
            {
              Object target = item.getData();
              ret=target instanceof GroupNode ? (GroupNode)target:null;              
            }        
        }
        return ret;        
    }   

    public void refreshFilterPanel() {
        if (!SwtUtils.isDisposedOrNull(filterPanel) )        
            filterPanel.refreshFilterPanel();
    }    

    /**
     * While a filter is active, every call expands the whole tree and sets the flag. Once the
     * filter is off and the flag is set, one call collapses the tree, reopens two levels, reloads
     * the model and clears the flag. Further calls do nothing until a filter is active again.
     */
    private void toggleExpandAll() {
        if (isFilterActive()) {
            if (!allExpanded) {
                allExpanded = true;
            }         
            viewer.expandAll();                                  
        } else if (allExpanded) {        
            runWithoutRedraw(() -> {
                viewer.collapseAll();
                viewer.expandToLevel(2);                   
                bookmarkModel.reload();
            });
            allExpanded = false;
        }
    }

    private void refreshModelTree() {        
        // The reload runs with redraw off so the tree is not repainted node by node.
        runWithoutRedraw(() -> bookmarkModel.reload());                
    }

    @Override
    public void updateFilterPanel(boolean b, boolean collapseFilter) {
        filterPanel.setFilterState(b,collapseFilter);
        filterPanel.refreshFilterPanel();
    }

    /**
     * Walks every node depth-first from the roots using a stack, and counts queries whose name
     * contains the term. Both sides are lower-cased unless matchCase is set, so "sales" matches
     * "Monthly Sales". Only the count is returned; the matches are not selected.
     */
    @Override
    public int searchBookmarks(String terms, boolean matchCase, boolean refresh) {
        String searchTerm = matchCase ? terms : terms.toLowerCase();
                        
        Stack<ResourceItem> stack =new Stack<ResourceItem>();
        stack.addAll(bookmarkModel.getRoots());
        List<ResourceItem> resources=new ArrayList<>();
        while (!stack.isEmpty())
        {
            ResourceItem item=stack.pop();    
            if ((matchCase ? item.getName() : item.getName().toLowerCase()).contains(searchTerm) && item instanceof BookmarkItem)
                resources.add((BookmarkItem)item); 

            if (!item.getChildren().isEmpty())            
                stack.addAll(item.getChildren());
        }

        // The selection and the handler are both cleared before expansion is adjusted for the
        // filter state.
        viewer.setSelection(StructuredSelection.EMPTY);
        selectionHandler.accept(null);
        toggleExpandAll();
        return resources.size();
    }

    @Override
    public void resetFilterIfActive() {
        if (filterPanel.isFilterActive()) {
            filterPanel.clearFilter();
        }
    }

    @Override
    public boolean supportsFilter(int queryType) {
        return true;
    }

    @Override
    public void clearSelection() {    
        viewer.setSelection(StructuredSelection.EMPTY);       
    }

    @Override
    public boolean hasPendingEdits() {
        return false;
    }

    @Override
    public void onFilterStart() {
    }

    @Override
    public void onFilterEnd() {    
    }

    @Override
    public boolean isFilterActive() {
        return filterPanel.isFilterActive();
    }

    @Override
    public String getFilterText() {
        return "";
    }

    @Override
    public void onMenuShown(Menu menu) {
    }

    @Override
    public void onFilterUpdate(boolean clear) {
        // The refresh re-runs the viewer's filters; expansion changes only when the filter is
        // updated rather than cleared.
        viewer.refresh();        
        if (!clear)
            toggleExpandAll();
    }

    @Override
    public boolean isFilterReady() {
        return filterPanel.isFilterReady();
    }

    @Override
    public boolean isTreeDisposed() {
        return viewer.getTree().isDisposed();
    }

    /**
     * Called when the model changes: it reloads the preview, re-lays out a BookmarkTab host, and
     * publishes a new ownership snapshot.
     */
    final void onModelChanged() {
        updatePreview();
        if (host instanceof BookmarkTab)
            ((BookmarkTab) host).layout(true, true);

        stateListener.accept(new ShellOwnership(this,true));
    }
}

/*
 * Shows details of the item selected in the bookmark tree inside a bordered panel. An outer
 * StackLayout switches between a details pane and an "Info is not available" pane. Inside the
 * details pane, a header with icon, name and type sits above a second StackLayout that picks the
 * query, shared folder or local folder section. Callers choose the section with showPane, then
 * fill it with showResourceInfo or showFolder; showMessage brings up the empty pane instead.
 * Shared folder members are fetched off the UI thread and written back through SwtUtils.runInUi,
 * with currentFolder used to drop replies for folders no longer shown.
 */
package t3.eldanex.gui.bookmark;

import com.google.common.base.Joiner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.common.account.AccountDetailsHolder;
import t3.eldanex.gui.aggregation.type.AggregationType;
import t3.eldanex.gui.folder.FolderType;
import t3.eldanex.gui.intellishell.ScriptType;
import t3.eldanex.gui.sql.SqlQueryType;
import t3.sharing.TreeSectionBuilder;
import sharing.QueryResource;
import sharing.SharedEntity;
import sharing.model.FolderRepository;
import t3.model.resource.StoredResource;
import app.explorer.tree.BookmarkItem;
import t3.model.resource.tree.ContainerItem;
import app.explorer.tree.GroupNode;
import app.explorer.tree.HashedNode;
import app.explorer.tree.LocalResourcesNode;
import app.explorer.tree.ResourceItem;
import app.utils.FeatureFlag;
import app.utils.Platform;
import utils.collectionview.CollectionTypeId;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.time.DateFormatter;

public class ResourceInfoPanel extends Composite {

    private StackLayout stack;
    private Composite contentArea;
    private Composite emptyPane;
    private Label emptyMessage;
    private Label typeIcon;
    private Label nameLabel;
    private Label typeLabel;
    private Label createdByLabel;
    private Label statusLabel;
    private Label statusIcon;
    private Label createdOnLabel;
    private Label lastModifiedOnLabel;
    private Label lastModifiedByLabel;
    private Label extraLabel;
    private Composite detailsPane;
    /**
     * Holds the three section panes under its own StackLayout; updateSectionsWidth sizes it by
     * hand to the panel's width.
     */
    public Composite sectionsPane;
    private Composite sharedFolderPane; //for shared folder
    private Composite resourcePane; //for query
    private Composite localFolderPane; //for local folder

    private Label managersLabel;
    private Label sharedCreatedOnLabel;
    private Label membersLabel;
    private Link membersLink;

    /**
     * The folder whose members were requested last; a background reply is applied only while this
     * still refers to the same object, so a slow reply for an earlier folder cannot overwrite the
     * labels.
     */
    SharedEntity currentFolder;

    /**
     * Link text for the members link; loadSharedMembers picks this or viewMembersHtml from
     * container.canEdit(), and both carry the same href.
     */
    private final String editMembersHtml = "<a href=\"edit-members\">Add/Edit members</a>";
    private final String viewMembersHtml = "<a href=\"edit-members\">View members</a>";

    /**
     * Bold default font from the JFace font registry, shared by the header labels.
     */
    Font boldFont = JFaceResources.getFontRegistry()
            .getBold(JFaceResources.DEFAULT_FONT);

    public ResourceInfoPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.fillDefaults().numColumns(1).extendedMargins(8, 8, 5, 8).create());
        setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
        // The border is drawn by SwtUtils.drawBorder on every paint event, so it follows resizes.
        addPaintListener(event -> {
            SwtUtils.drawBorder(event.gc, this);
        });
        buildContents();
    }

    public void buildContents() {
        stack = new StackLayout();
        // contentArea is the panel's only child and the one that owns the outer StackLayout; it
        // grabs both directions so the stacked panes fill the panel.
        contentArea = new Composite(ResourceInfoPanel.this, SWT.NONE);
        contentArea.setLayout(stack);
        contentArea.setLayoutData(
                GridDataBuilder.fillDefaults().grab(true, true).create());
        // Order matters: showPane reads sectionsPane's StackLayout and makes detailsPane the top
        // control, so the details pane must be built before showPane(null) runs.
        buildDetailsPane(contentArea);
        buildEmptyPane(contentArea);

        // Starts on the query section, the same as for a selected BookmarkItem, until a caller
        // picks something else.
        showPane(null);
    }

    private void buildEmptyPane(Composite parent) {
        emptyPane = new Composite(parent, SWT.NONE);
        emptyPane.setLayout(GridLayoutBuilder.swtDefaults().margins(8, 8).spacing(16, 16).create());
        emptyPane.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());

        Label icon = new Label(emptyPane, SWT.NONE);
        icon.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).align(SWT.CENTER, 128).create());
        icon.setImage(IconRegistry.get(IconKey.Info));

        Label title = new Label(emptyPane, SWT.NONE);
        title.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).align(SWT.CENTER, 128).create());
        title.setText("Info is not available");

        // The only label in the empty pane whose text changes; showMessage writes into it, and
        // SWT.WRAP lets long messages span several lines.
        emptyMessage = new Label(emptyPane, SWT.WRAP);
        emptyMessage.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).align(SWT.BEGINNING, 128).create());
        emptyMessage.setText("");
    }

    private void buildDetailsPane(Composite parent) {
        detailsPane = new Composite(parent, SWT.NONE);
        detailsPane
                .setLayout(GridLayoutBuilder.fillDefaults().margins(0, 0).create());
        detailsPane
                .setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());

        detailsPane.addControlListener(new DocumentsViewHost(ResourceInfoPanel.this));

        // The header is added before scrolling is enabled and before sectionsPane, so it stays the
        // first row, above the sections.
        buildFolderHeader(detailsPane);
        SwtUtils.enableScrolling(detailsPane);

        sectionsPane = new Composite(detailsPane, SWT.NONE);
        sectionsPane.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).align(
                SWT.FILL, SWT.FILL).create());


        // All three sections are built once and kept; switching only changes the top control, so
        // their labels keep their last values between selections.
        resourcePane = buildResourcePane(sectionsPane);
        sharedFolderPane = buildSharedFolderPane(sectionsPane);
        localFolderPane = buildLocalFolderPane(sectionsPane);

        // The StackLayout is set after the children exist; showPane casts getLayout() to
        // StackLayout, so replacing this layout type would break it.
        StackLayout layout = new StackLayout();
        sectionsPane.setLayout(layout);
        layout.topControl = resourcePane;
    }

    private Composite buildResourcePane(Composite parent) {
        Composite pane = new Composite(parent, SWT.NONE);
        pane.setLayoutData(GridDataBuilder.swtDefaults().align(
                SWT.FILL, SWT.FILL).grab(true, false).create());

        pane.setLayout(GridLayoutBuilder.swtDefaults().spacing(5, 5)
                .create());

        buildStatusSection(pane);
        return pane;
    }


    /**
     * Shared folder section; the placeholder texts "Unavailable" and "Me" stay until a
     * loadSharedMembers reply replaces them.
     */
    private Composite buildSharedFolderPane(Composite parent) {
        Composite pane = new Composite(parent, SWT.NONE);
        pane.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
        pane.setLayout(GridLayoutBuilder.swtDefaults().spacing(5, 5)
                .create());

        Label createdOnHeader = new Label(pane, SWT.NONE);
        createdOnHeader.setText("Created on");
        createdOnHeader.setFont(boldFont);
        createdOnHeader.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        sharedCreatedOnLabel = new Label(pane, SWT.NONE);
        sharedCreatedOnLabel.setText("Unavailable");
        sharedCreatedOnLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

        Label managersHeader = new Label(pane, SWT.NONE);
        managersHeader.setText("Folder managers");
        managersHeader.setFont(boldFont);
        managersHeader.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        managersLabel = new Label(pane, SWT.WRAP);
        managersLabel.setText("Me");
        managersLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

        Label membersHeader = new Label(pane, SWT.NONE);
        membersHeader.setText("Team members");
        membersHeader.setFont(boldFont);
        membersHeader.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        membersLabel = new Label(pane, SWT.WRAP);
        membersLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        membersLink = new Link(pane, SWT.NONE);
        membersLink.setText(editMembersHtml);
        membersLink.addSelectionListener(new OpenQueryManagerListener(this));
        return pane;
    }

    /**
     * Two-column header: the type icon spans three rows of column one, nameLabel takes rows one
     * and two of column two, and typeLabel, added last, falls into row three of column two.
     */
    private void buildFolderHeader(Composite parent) {
        Composite header = new Composite(parent, SWT.NONE);
        header.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        header.setLayout(GridLayoutBuilder.swtDefaults().equalWidth(false).numColumns(2)
                        .spacing(5, 5)
                .create());

        typeIcon = new Label(header, SWT.NONE);
        typeIcon.setImage(IconRegistry.get(IconKey.GlobalToolBarAggregation));
        typeIcon.setLayoutData(
                GridDataBuilder.swtDefaults().align(SWT.CENTER, SWT.CENTER).span(1, 3)
                        .create());

        nameLabel = new Label(header, SWT.WRAP);
        nameLabel.setFont(boldFont);
        nameLabel.setLayoutData(
                GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 2).grab(true, true)
                        .create());

        typeLabel = new Label(header, SWT.WRAP);

    }


    /**
     * Local folder section with fixed text only; nothing writes to it later.
     */
    private Composite buildLocalFolderPane(Composite parent) {
        Composite pane = new Composite(parent, SWT.NONE);
        pane.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
        pane.setLayout(GridLayoutBuilder.fillDefaults().spacing(5, 5)
                .create());

        Label folderDesc = new Label(pane, SWT.WRAP);
        folderDesc.setText("This folder stores your saved queries locally.\n\n"
                + "To share your resources with your team or with other users, create a new shared folder or send them using Quick Share.");
        folderDesc.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

        Label createdByHeader = new Label(pane, SWT.NONE);
        createdByHeader.setText("Created by");
        createdByHeader.setFont(boldFont);
        createdByHeader.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        Label createdBy = new Label(pane, SWT.NONE);
        createdBy.setText("Automatic");
        createdBy.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        return pane;
    }

    /**
     * Always brings the details pane to the front. A null node or a BookmarkItem picks the query
     * section, a HashedNode the shared folder section and a LocalResourcesNode the local folder
     * section; any other node keeps the section already showing. It only switches panes, and the
     * labels are filled elsewhere.
     */
    public void showPane(ResourceItem node) {
        stack.topControl = detailsPane;
        StackLayout pageStack =  (StackLayout)sectionsPane.getLayout();
        if(node == null || node instanceof BookmarkItem) {
            pageStack.topControl = resourcePane;
        } else if (node instanceof HashedNode) {
            pageStack.topControl = sharedFolderPane;
        } else if(node instanceof LocalResourcesNode) {
            pageStack.topControl = localFolderPane;
        }
        // Lays out all descendants with changed caches flushed, so the newly shown section is
        // sized at once.
        contentArea.layout(true, true);
    }

    /**
     * Sets sectionsPane to the panel width minus 2 and minus the vertical bar width, at its
     * preferred height. Example: a 300 pixel panel with a visible 15 pixel bar gives 283; on Mac,
     * or with the bar hidden, it gives 298.
     */
    final void updateSectionsWidth() {
        //leave space for the border and scroll bar (if visible)
        int bar = 0;
        if(!Platform.isMac() && detailsPane.getVerticalBar() != null) {
            if(detailsPane.getVerticalBar().isVisible()) {
                bar = detailsPane.getVerticalBar().getSize().x;
            }
        }
        int thisWidth = getSize().x;
        // -1 is SWT.DEFAULT, so the height is the pane's preferred height with no width hint.
        sectionsPane.setSize(thisWidth - 2 - bar, sectionsPane.computeSize(
                -1, -1).y);
        sectionsPane.layout(true, true);
    }

    /**
     * Builds the query section rows. Only "Last modified on" is always built; the status, created
     * on, created by and last modified by rows exist only when the TEAM_SHARING flag is on,
     * otherwise their label fields stay null, and fillDetails checks each field with
     * SwtUtils.isDisposed before writing.
     */
    private void buildStatusSection(Composite parent) {
        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            Label statusHeader = new Label(parent, SWT.NONE);
            statusHeader.setText("Status");
            statusHeader.setFont(JFaceResources.getFontRegistry()
                            .getBold(JFaceResources.DEFAULT_FONT));
            statusHeader.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
            Composite statusPanel = new Composite(parent, SWT.NONE);
            // Two columns keep the status icon beside its text; fillDetails can exclude the icon
            // from this grid.
            statusPanel.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).create());
            statusIcon = new Label(statusPanel, SWT.NONE);
            statusIcon.setImage(IconRegistry.get(IconKey.SliderDotEnabled));
            statusIcon.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
            statusLabel = new Label(statusPanel, SWT.NONE);
            statusLabel.setText("Ready");
            statusLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

            Label createdOnHeader = new Label(parent, SWT.NONE);
            createdOnHeader.setText("Created on");
            createdOnHeader.setFont(boldFont);
            createdOnHeader.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
            createdOnLabel = new Label(parent, SWT.NONE);
            createdOnLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

            Label createdByHeader = new Label(parent, SWT.NONE);
            createdByHeader.setText("Created by");
            createdByHeader.setFont(boldFont);
            createdByHeader.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
            createdByLabel = new Label(parent, SWT.NONE);
            createdByLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        }
        Label modifiedOnHeader = new Label(parent, SWT.WRAP);
        modifiedOnHeader.setText("Last modified on");
        modifiedOnHeader.setFont(boldFont);
        modifiedOnHeader.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        lastModifiedOnLabel = new Label(parent, SWT.WRAP);
        lastModifiedOnLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());

        if (FeatureFlag.TEAM_SHARING.isEnabled()) {
            Label modifiedByHeader = new Label(parent, SWT.NONE);
            modifiedByHeader.setText("Last modified by");
            modifiedByHeader.setFont(boldFont);
            modifiedByHeader.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
            lastModifiedByLabel = new Label(parent, SWT.NONE);
            lastModifiedByLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).create());
        }
    }

    /**
     * Only HashedNode folders load members; other groups leave the shared section untouched.
     * currentFolder is set at once on the calling thread, so a later call replaces it even while
     * this fetch is still running.
     */
    private void loadSharedMembers(GroupNode container) {
        if (container instanceof HashedNode) {
            HashedNode hashedNode = (HashedNode)container;
            SharedEntity folder = hashedNode.getSharedEntity();
            currentFolder = folder;
            // findMembers runs through supplyAsync, and the list building below runs where that
            // future completes, so neither step is on the UI thread.
            CompletableFuture.supplyAsync( () ->  {
                return FolderRepository.findMembers(folder.getId().toHexString());
            }).thenAccept( members -> {
                ArrayList<String> managers = new ArrayList<>();
                ArrayList<String> memberList = new ArrayList<>();
                members.forEach( member -> {
                    // Each member is listed by name, or by email when the name is null or empty.
                    // Managers are members whose permission equals TreeSectionBuilder.ADMIN, with
                    // a fixed fallback name when both name and email are missing. Example: an
                    // admin named Ann plus a nameless member with email e give members "Ann, e"
                    // and managers "Ann".
                    memberList.add(member.getName() == null || member.getName().isEmpty() ? member.getEmail() : member.getName());
                    if(member.getPermission().equals(TreeSectionBuilder.ADMIN)) {
                        managers.add(member.getName() != null && !member.getName().isEmpty() ?
                                member.getName() :
                                member.getEmail() != null ? member.getEmail() : "popeye");
                    }
                });
                // Widget writes are posted to the UI thread through SwtUtils.runInUi, with
                // sharedFolderPane as the target widget.
                SwtUtils.runInUi(sharedFolderPane, () -> {
                    // Drops the reply if another folder was requested in the meantime; this
                    // compares object references.
                    if (currentFolder != folder) {
                        return;
                    }
                    if(!SwtUtils.isDisposed(sharedCreatedOnLabel) && currentFolder.getId() != null) {
                        // The created-on date is the seconds timestamp held in the folder's id,
                        // read as epoch seconds.
                        Instant createdOn = Instant.ofEpochSecond(currentFolder.getId().getTimestamp());
                        sharedCreatedOnLabel.setText(DateFormatter.format(createdOn));
                    }
                    String memberNames = Joiner.on(", ").join(memberList);
                    String managerList = Joiner.on(", ").join(managers);
                    membersLabel.setText(memberNames);
                    managersLabel.setText(managerList);
                    membersLink.setText(container.canEdit() ? editMembersHtml : viewMembersHtml);
                    // Lays out the whole panel, because the joined names can change the height of
                    // the wrapping labels.
                    layout(true, true);
                });
            } );
        }
    }

    /**
     * Fills the header first, then starts the member load, which does nothing for folders that are
     * not shared; panes are switched separately through showPane.
     */
    public void showFolder(GroupNode item) {
        showFolderType(item);
        loadSharedMembers(item);
    }

    /**
     * Casts the item's resource to QueryResource and treats it as shared when it has a folder
     * reference; a null resource brings up the empty pane with a message instead.
     */
    public void showResourceInfo(BookmarkItem item) {
        QueryResource resource = (QueryResource)item.getResource();
        if(resource != null) {
            boolean shared = resource.getFolderRef() != null;
            showResourceType(resource);
            fillDetails(item, resource, shared);
        } else {
            showMessage("Resource info is unavailable");
        }
        layout(true);
    }

    /**
     * Writes each query-section label only if it still exists. "Created by" shows the creator's
     * display name; without a creator it shows "Unavailable" for shared resources and "Me" for
     * local ones.
     */
    private void fillDetails(BookmarkItem item, StoredResource resource, boolean shared) {
        if(!SwtUtils.isDisposed(createdOnLabel)) {
            createdOnLabel.setText(resource.getCreatedOn() != null ? DateFormatter.format(resource.getCreatedOn()) : "Unavailable");
        }
        if(!SwtUtils.isDisposed(createdByLabel)) {
            if (resource instanceof QueryResource) {
                QueryResource bookmark = (QueryResource)resource;
                createdByLabel.setText(bookmark.getCreator() != null ? bookmark.getCreator().getDisplayName() : shared ? "Unavailable" : "Me");
            }
        }
        Pair<Instant, String> lastModified = findLastModified(item);
        if(!SwtUtils.isDisposed(lastModifiedOnLabel)) {
            lastModifiedOnLabel.setText(lastModified != null && lastModified.getFirst() != null ? DateFormatter.format(lastModified.getFirst()) : "Unavailable");
        }
        if(!SwtUtils.isDisposed(lastModifiedByLabel)) {
            // A recorded modifier equal to the current user's email shows "Me", and any other
            // modifier is shown as is. With no modifier, a local item that is not a folder, or a
            // local folder with children, shows "Me"; shared items and empty folders show
            // "Unavailable".
            lastModifiedByLabel.setText(lastModified != null && lastModified.getSecond() != null ?
                    lastModified.getSecond().equals(AccountDetailsHolder.INSTANCE.getCurrentUserEmail()) ? "Me" :
                    lastModified.getSecond() :
                            !shared && (!item.isFolder() || !item.getChildren().isEmpty()) ? "Me" : "Unavailable");
        }
        if(!SwtUtils.isDisposed(statusLabel) && !SwtUtils.isDisposed(statusIcon)) {
            StoredResource res =  item.getResource();
            // Three cases: a locked QueryResource shows the lock icon and "Locked", a folder hides
            // the icon, and anything else shows "Ready".
            if(res instanceof QueryResource && ((QueryResource)res).getLock() != null) {
                statusLabel.setText("Locked");
                statusIcon.setImage(IconRegistry.get(IconKey.LockLocked));
                ((GridData)statusIcon.getLayoutData()).exclude = false;
                statusIcon.setVisible(true);
            } else if(item.isFolder()) {
                // The icon is both excluded from the grid and hidden, so no empty cell is left
                // beside the text.
                statusIcon.setImage(null);
                statusLabel.setText("Unavailable");
                ((GridData)statusIcon.getLayoutData()).exclude = true;
                statusIcon.setVisible(false);
            } else {
                statusLabel.setText("Ready");
                statusIcon.setImage(IconRegistry.get(IconKey.SliderDotEnabled));
                ((GridData)statusIcon.getLayoutData()).exclude = false;
                statusIcon.setVisible(true);
            }
            // Exclude and visibility changes take effect only on relayout, so the status row is
            // laid out here.
            statusIcon.getParent().layout(true, true);
        }
    }

    /**
     * A non-folder returns its own modified time and modifier. A folder walks its ContainerItem
     * children recursively, skips other children and keeps the pair with the latest time; an empty
     * folder yields null. Example: children modified at 10:00 by A and at 11:00 by B give (11:00,
     * B); on equal times the first one found stays.
     */
    private Pair<Instant, String> findLastModified(ContainerItem node) {
        Pair<Instant, String> result = null;
        if(node.isFolder()) {
             for( ResourceItem child : node.getChildren()) {
                 if(child instanceof ContainerItem) {
                     if(((ContainerItem)child).isFolder()) {
                         Pair<Instant, String> temp = findLastModified((ContainerItem) child);
                         // A candidate replaces the result when there is no result yet, when the
                         // result has no time, or when the candidate is strictly later; so a first
                         // candidate with no time is kept only until a timed one appears.
                         if (result == null || (temp != null && (result.getFirst() == null || result.getFirst().compareTo(temp.getFirst()) < 0))) {
                             result = temp;
                         }
                     } else  {
                         ContainerItem resItem = (ContainerItem) child;
                         Instant temp = resItem.getInfo().getModifiedOn();
                         String currentUser = resItem.getInfo().getModifiedBy();
                         if (result == null || (temp != null && (result.getFirst() == null || result.getFirst().compareTo(temp) < 0))) {
                             result = new Pair<>(temp, currentUser);
                         }
                     }
                 }
             }
        } else {
            result = new Pair<>(node.getInfo().getModifiedOn(), ((ContainerItem)node).getInfo().getModifiedBy());
        }
        return result;
    }

    /**
     * HashedNode folders get the shared folder icon and description, and every other GroupNode
     * gets the local folder ones; the name falls back to "unavailable". Nothing is written once
     * the icon or type label is disposed.
     */
    private void showFolderType(GroupNode resource) {
        if (!SwtUtils.isDisposed(typeIcon) && !SwtUtils.isDisposed(typeLabel)) {
            if (resource instanceof HashedNode) {
                HashedNode hashedNode = (HashedNode)resource;
                typeIcon.setImage(IconRegistry.get(SourceKind.SHARED_FOLDER.getIconType()));
                typeLabel.setText(SourceKind.SHARED_FOLDER.getDescription());
                nameLabel.setText(resource.getName() != null ? resource.getName() : "unavailable");
            } else {
                typeIcon.setImage(IconRegistry.get(SourceKind.LOCAL_FOLDER.getIconType()));
                typeLabel.setText(SourceKind.LOCAL_FOLDER.getDescription());
                nameLabel.setText(resource.getName() != null ? resource.getName() : "unavailable");
            }
        }
    }

    /**
     * Compares the resource's type id with five known type ids in turn and shows the matching
     * SourceKind icon and description; an unmatched id leaves the previous icon and type text,
     * while the name is still updated.
     */
    private void showResourceType(StoredResource resource) {
        if (!SwtUtils.isDisposed(typeIcon) && !SwtUtils.isDisposed(typeLabel)) {
            if (CollectionTypeId.typeId().equals(resource.getResourceType().getTypeId())) {
                typeIcon.setImage(IconRegistry.get(SourceKind.COLLECTION.getIconType()));
                typeLabel.setText(SourceKind.COLLECTION.getDescription());
            } else if (ScriptType.typeId().equals(resource.getResourceType().getTypeId())) {
                typeIcon.setImage(IconRegistry.get(SourceKind.SCRIPT.getIconType()));
                typeLabel.setText(SourceKind.SCRIPT.getDescription());
            } else if (AggregationType.typeId().equals(resource.getResourceType().getTypeId())) {
                typeIcon.setImage(IconRegistry.get(SourceKind.AGGREGATION.getIconType()));
                typeLabel.setText(SourceKind.AGGREGATION.getDescription());
            } else if (SqlQueryType.typeId().equals(resource.getResourceType().getTypeId())) {
                typeIcon.setImage(IconRegistry.get(SourceKind.SQL.getIconType()));
                typeLabel.setText(SourceKind.SQL.getDescription());
            } else if(FolderType.typeId().equals(resource.getResourceType().getTypeId())) {
                typeIcon.setImage(IconRegistry.get(SourceKind.FOLDER.getIconType()));
                typeLabel.setText(SourceKind.FOLDER.getDescription());
            }
            if(!SwtUtils.isDisposed(nameLabel)) {
                nameLabel.setText(resource.getName() != null ? resource.getName() : "unavailable");
            }
        }
    }

    /**
     * Brings up the empty pane. A blank message shows only the fixed prompt; otherwise the message
     * comes first with the prompt on the next line, as with "Resource info is unavailable".
     */
    public void showMessage(String msg) {
        String prompt = "Select a saved query or script to see the details.";
        if (StringUtils.isBlank(msg)) {
            emptyMessage.setText(prompt);
        } else {
            emptyMessage.setText(msg + "\n" + prompt);
        }
        stack.topControl = emptyPane;
        contentArea.layout(true, true);
    }

}

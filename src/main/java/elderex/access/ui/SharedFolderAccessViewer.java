/*
 * Shows the members of a shared folder in a tree with name and access columns, plus a revoke
 * column when the current role is null or ADMIN. A context menu lets the user change a role or
 * revoke access. The full member list is kept in users, and shownUsers is what the tree displays
 * after filtering. Edits and revokes act on users and then show it again. canChangeAccess is the
 * shared rule used by the editing support, label providers and menu: the last active admin cannot
 * be changed or removed. An optional progress panel, created when a mask composite is given,
 * handles the dirty, valid, configure and commit calls.
 */
package elderex.access.ui;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

import t3.sharing.TreeSectionBuilder;
import app.utils.ClearAllListener;
import app.utils.gui.AcceleratorWidget;
import app.utils.gui.DraftState;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import app.utils.gui.ViewerPanel;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.jface.WrappedLabelProvider;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Viewer for showing {@link SharedFolderUser}.
 * Includes Role (Access) per folder.
 */
public class SharedFolderAccessViewer extends ClearAllListener implements ViewerPanel {
    /**
     * Full member list, held as a raw List. Its entries are treated as SharedFolderUser wherever
     * they are read.
     */
    private List users;
    /**
     * Role of the signed-in user on this folder. The editing and menu checks treat null as its own
     * case, and null or ADMIN enables the revoke column.
     */
    final TreeSectionBuilder currentUserRole;
    private DraftState progressPanel = null;
    /**
     * Rows currently shown in the tree. It starts as an empty array, so callers get an array
     * rather than null before any users are set.
     */
    private SharedFolderUser[] shownUsers = new SharedFolderUser[0];
    /**
     * Receives the full users list after each revoke.
     */
    private Consumer changeListener;

    final Image expandIcon = IconRegistry.get(IconKey.ExpandDown);
    final Image revokeIcon = IconRegistry.get(IconKey.Delete);

    public SharedFolderAccessViewer(Composite parent, TreeSectionBuilder currentUserRole, List users) {
        this(parent, null, currentUserRole, users);
    }

    /**
     * Creates a Viewer; a progress panel is added to {@code mask} when it is given.
     * @param parent
     * @param mask
     * @param currentUserRole
     * @param users
     */
    public SharedFolderAccessViewer(Composite parent, Composite mask, TreeSectionBuilder currentUserRole, List users) {
        super(parent);
        this.currentUserRole = currentUserRole;
        // Users are set before the columns because createColumns only builds columns when users is
        // non-null. The progress panel does not exist yet here, so the reset in setUsers is
        // skipped.
        setUsers(users);
        createColumns();
        if (mask != null) {
            progressPanel = createProgressPanel(mask);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The tree is enabled or disabled explicitly, in addition to the composite itself.
        this.treeViewer.getTree().setEnabled(enabled);
    }

    public void setUsers(List users) {
        this.users = users;
        // Showing the whole new list also drops any filtered view.
        setShownUsers(this.users);
        if (!SwtUtils.isNull(progressPanel)) {
            this.progressPanel.reset();
        }
    }

    public SharedFolderUser[] setShownUsers(List users) {
        // A null list keeps the current rows and returns them unchanged.
        if (users == null) {
            return this.shownUsers;
        }
        this.shownUsers = (SharedFolderUser[]) users.toArray(SharedFolderUser[]::new);
        TreeViewer viewer = getViewer();
        // The input is only pushed when a viewer exists.
        if (viewer != null) {
            viewer.setInput(this.shownUsers);
        }
        return this.shownUsers;
    }

    private DraftState createProgressPanel(Composite parent) {
        DraftState progressPanel = new DraftState(parent, SWT.NONE, this, false, false, false, true);
        progressPanel.setLayout(GridLayoutBuilder.create().build());
        progressPanel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        progressPanel.configure(true, false);
        return progressPanel;
    }

    protected void createColumns() {
        if (this.users != null) {
            // Column weights are 80 for the first column, 13 for user name, 20 for access and 10
            // for revoke. The name column is inserted at index 0, so it appears before the first
            // column.
            columnLayout.setColumnData(firstColumn.getColumn(), new ColumnWeightData(80));

            // Add field with User Name
            TreeViewerColumn userNameColumn = new TreeViewerColumn(treeViewer, SWT.NONE, 0);
            columnLayout.setColumnData(userNameColumn.getColumn(), new ColumnWeightData(13));
            userNameColumn.setLabelProvider(
                    new UserNameLabelProvider(this, new WrappedLabelProvider(new ColumnLabelProvider())));

            // One editing support is shared by the access column and the revoke label provider, so
            // both use the same canEdit rule.
            AccessEditingSupport editing = new AccessEditingSupport(this);

            // Add dropdown with Role
            TreeViewerColumn accessColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
            columnLayout.setColumnData(accessColumn.getColumn(), new ColumnWeightData(20));
            accessColumn.getColumn().setText("Access");

            accessColumn.setEditingSupport(editing);
            // One-slot array that AccessLabelProvider fills with the column bounds on its first
            // paint.
            Rectangle[] bounds = new Rectangle[1];
            accessColumn.setLabelProvider(new AccessLabelProvider(this,
                    new WrappedLabelProvider(new ColumnLabelProvider()),
                    bounds, editing));

            // The revoke column exists only for a null or ADMIN current role.
            if (currentUserRole == null || currentUserRole == TreeSectionBuilder.ADMIN) {
                // Add revoke icon
                TreeViewerColumn revokeColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
                columnLayout.setColumnData(revokeColumn.getColumn(), new ColumnWeightData(10));
                Rectangle[] revokeBounds = new Rectangle[1];
                revokeColumn.setLabelProvider(new RevokeButtonLabelProvider(this,
                        new WrappedLabelProvider(new ColumnLabelProvider()),
                        editing, revokeBounds));
                revokeColumn.setEditingSupport(new RevokeEditingSupport(this, getViewer()));
            }

            createContextMenu();
        }
    }


    final boolean hasInvalidChars(String name) {
        // Returns true when the name has any character other than ASCII letters, digits or space.
        // For example, "Team-1" returns true because of the hyphen.
        return Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE).matcher(name).find();
    }

    @Override
    protected Color getPendingColor(Object element) {
        // Pending and active members both get dark gray. Other elements use the inherited colours.
        if (element instanceof SharedFolderUser && ((SharedFolderUser) element).isPending()) {
            return Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
        } else {
            return super.getPendingColor(element);
        }
    }

    @Override
    protected Color getActiveColor(Object element) {
        if (element instanceof SharedFolderUser && !((SharedFolderUser) element).isPending()) {
            return Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
        } else {
            return super.getActiveColor(element);
        }
    }

    @Override
    protected Font getLabelFont(Object element) {
        // Rows with a non-empty display name use the email font.
        if (element instanceof SharedFolderUser
                && !((SharedFolderUser) element).getDisplayName().isEmpty()) {
            return FontSettings.getFont(FontKey.ELDEREX_EMAIL_FONT, Display.getDefault());
        }
        return super.getLabelFont(element);
    }

    public void setChangeListener(Consumer changeListener) {
        this.changeListener = changeListener;
    }

    public void createContextMenu() {
        Tree tree = getViewer().getTree();
        Menu contextMenu = new Menu(tree);
        tree.setMenu(contextMenu);
        contextMenu.addMenuListener(new AccessMenuListener(this, contextMenu));
    }

    public void hideMenu(Menu menu) {
        menu.setVisible(false);
    }

    protected void fillMenu(Menu contextMenu) {
        // Existing items are disposed first, so reopening the menu does not stack duplicate
        // entries.
        for (MenuItem item : contextMenu.getItems()) {
            item.dispose();
        }

        Menu subMenu = addSubMenu(contextMenu, "&Change access level");

        // The submenu lists roles in a fixed order: admin, read-write, read-only.
        addRoleItem(subMenu, TreeSectionBuilder.ADMIN);
        addRoleItem(subMenu, TreeSectionBuilder.READWRITE);
        addRoleItem(subMenu, TreeSectionBuilder.READONLY);

        Object selection = ((TreeSelection) getViewer().getSelection()).getFirstElement();
        if (selection instanceof SharedFolderUser) {
            SharedFolderUser folderUser = (SharedFolderUser) selection;
            // Revoke is offered only when the first selected user passes canChangeAccess.
            if (canChangeAccess(folderUser)) {
                MenuItem rvkAccess = new MenuItem(contextMenu, SWT.PUSH);
                rvkAccess.setText("&Revoke access");
                rvkAccess.addListener(SWT.Selection, (e) -> revokeAccess(folderUser));
            }
        }

    }

    void revokeAccess(SharedFolderUser folderUser) {
        // The member is removed from the full list, the listener gets that list, and the full list
        // is shown again, which drops any active filter.
        if (canChangeAccess(folderUser)) {
            users.remove(folderUser);
            changeListener.accept(users);
            setShownUsers(users);
        }
    }

    final boolean canChangeAccess(SharedFolderUser folderUser) {
        // Non-admins can always be changed. An admin can be changed only if users holds another,
        // non-pending admin. For example, with A as admin and B as a pending admin, A is locked;
        // once B is no longer pending, A can be changed.
        if (folderUser.getRole() != TreeSectionBuilder.ADMIN) {
            return true;
        }
        for (SharedFolderUser su : (List<SharedFolderUser>) users) {
            if (!Objects.equals(folderUser, su) && !su.isPending() && su.getRole() == TreeSectionBuilder.ADMIN) {
                return true;
            }
        }
        return false;
    }

    protected static Menu addSubMenu(Menu parent, String text) {
        MenuItem subFileItem = new MenuItem(parent, SWT.CASCADE);
        subFileItem.setText(text);
        // The drop-down menu is created on the parent's shell and attached to the cascade item,
        // which is how SWT nests a submenu.
        Menu subMenu = new Menu(parent.getShell(), SWT.DROP_DOWN);
        subFileItem.setMenu(subMenu);
        return subMenu;
    }

    protected MenuItem addRoleItem(Menu contextMenu, TreeSectionBuilder value) {
        // The leading & makes the first letter of the role name the mnemonic.
        MenuItem item = createMenuItem(contextMenu, "&" + value.getDisplayName());
        item.addSelectionListener(new RoleSelectionListener(this, value));
        return item;
    }

    private static AcceleratorWidget createMenuItem(Menu contextMenu, String text) {
        AcceleratorWidget item = new AcceleratorWidget(contextMenu, SWT.PUSH);
        item.setText(text);
        return item;
    }

    @Override
    public void configure(boolean readOnly, boolean tooltips) {
        // Without a progress panel this does nothing. With a panel, it passes the settings on and
        // lays the panel out again.
        if (SwtUtils.isNull(progressPanel)) {
            return;
        }
        progressPanel.configure(readOnly, tooltips);
        progressPanel.refreshLayout();
    }

    @Override
    public int filter(String filter, boolean caseSensitive, boolean regEx) {
        // The filter is quoted, so it matches as a literal substring. Case-insensitive mode also
        // folds Unicode case.
        int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        final Pattern pattern = Pattern.compile(Pattern.quote(filter), flags);
        // A user matches on email, or on display name when that is non-empty. For example, "ann"
        // matches a member whose display name is "Anna" when case-insensitive. The method returns
        // the number of rows now shown.
        List<SharedFolderUser> hits = ((List<SharedFolderUser>) users).stream().filter(user -> (pattern.matcher(user.getEmail()).find() || (!user.getDisplayName().isEmpty() && pattern.matcher(user.getDisplayName()).find()))).toList();
        return setShownUsers(hits).length;

    }

    @Override
    public void commit() {
        // Changes are applied only when a progress panel exists and reports itself dirty.
        if (SwtUtils.isNull(progressPanel) || !progressPanel.isDirty()) {
            return;
        }
        progressPanel.apply();
    }

    @Override
    public boolean supports(int capability) {
        // Every capability is reported as supported.
        return true;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public boolean hasPendingWork() {
        return false;
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public boolean isDirty() {
        // Without a progress panel the viewer is never dirty.
        if (SwtUtils.isNull(progressPanel)) {
            return false;
        }
        return progressPanel.isDirty();
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void contributeMenu(Menu menu) {
    }

    @Override
    public void onFilterChanged(boolean filtering) {
        if (!filtering) {
            //Reset shown users when filtering is closed
            setShownUsers(users);
        }
    }

    @Override
    public boolean isValid() {
        // Without a progress panel the viewer reports itself invalid.
        if (SwtUtils.isNull(progressPanel)) {
            return false;
        }
        return progressPanel.isValid();
    }

    @Override
    public boolean isDisposedPanel() {
        return this.isDisposed();
    }
}

/*
 * Builds a wizard page where people are invited to a shared folder and its members are shown and
 * edited. An admin, or a page with no folder, gets an invite row whose combo is filled
 * asynchronously with known contacts; invite adds an entry either from the picked contact or from
 * a typed address and refuses duplicate emails. accessEntries is the list behind the table: the
 * viewer, the asynchronous member load and invite all work on it, and getSharedUsers returns each
 * entry's copy. applyPermissions is a separate static step that sends a list to the repository and
 * reports a failure in a dialog.
 */
package t3.n.c.b.sharing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.sharing.Contact;
import t3.sharing.ShareEntry;
import t3.sharing.SharedFolder;
import t3.sharing.TreeSectionBuilder;
import sharing.model.FolderRepository;
import elderex.access.ui.SharedFolderAccessViewer;
import elderex.access.ui.SharedFolderUser;
import app.utils.Platform;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.wizard.BasePage;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/**
 * this is Wizard Page to allow users to edit access to a shared folder.
 */
public class ShareAccessPage extends BasePage {
    protected Combo emailCombo;
    private SharedFolder folder;
    protected ToolItem inviteItem;
    protected SharedFolderAccessViewer accessTable;
    /**
     * Handed to the viewer and appended to by loadExistingAccess and addEntry; its items are
     * SharedFolderUser objects.
     */
    protected List accessEntries = new ArrayList();
    /**
     * Kept in the same order as the combo items, so a combo selection index maps straight to a
     * contact here.
     */
    private final List knownContacts = new ArrayList();
    /**
     * Index of the contact picked from the combo list, or -1 when the text did not come from a
     * pick.
     */
    private int selectedIndex = -1;

    /**
     * A null folder means a folder not created yet: no role and no member fetch.
     */
    protected ShareAccessPage(SharedFolder folder) {
        super("");
        this.folder = folder;
    }

    @Override
    protected void buildContent(final Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.create().build());
        panel.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        buildBody(panel);
    }

    protected void buildBody(Composite panel) {
        // The separator appears only when the invite row was built.
        if (buildAdminControls(panel)) {
            SwtUtils.addSeparator(panel);
        }
        Composite header = buildAccessHeader(panel);
        buildAccessTable(panel, header);
    }

    protected boolean buildAdminControls(Composite panel) {
        TreeSectionBuilder role = getCurrentRole();
        // A null role counts as admin, so a page without a folder still gets the invite row.
        if ((role == null) || (role == TreeSectionBuilder.ADMIN)) {
            // The label spans every column, the combo all but one and the toolbar the last; with 5
            // columns the combo gets 4.
            int columns = Platform.isLinux() ? 4 : 5;
            Composite row1 = new Composite(panel, SWT.NONE);
            GridLayout rowLayout = GridLayoutBuilder.create().columns(columns).equalWidth(true).build();
            row1.setLayout(rowLayout);

            GridData rowData = GridDataBuilder.create().build();
            row1.setLayoutData(rowData);
            
            Label label = new Label(row1, SWT.NONE);
            label.setText(getInviteLabel());
            Font boldFont = JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont");
            label.setFont(boldFont);
            GridData gridData = GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).span(columns, 1).grab(true, false).build();
            label.setLayoutData(gridData);

            emailCombo = (Combo) WidgetFactory2.COMBO.create(row1);
            gridData = GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).span(columns - 1, 1).grab(true, false).build();
            emailCombo.setLayoutData(gridData);
            emailCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> selectedIndex = emailCombo.getSelectionIndex()));
            // Any text edit drops the picked index, so typed text is never mistaken for the
            // selected contact.
            emailCombo.addModifyListener(e -> selectedIndex = -1);
            // Pressing Return in the combo invites exactly as the button does.
            emailCombo.addTraverseListener(e -> {
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    invite();
                }
            });
            // Contacts are fetched off the UI thread; the combo items are set through runWhenAlive
            // with the combo, after the list is filled so indexes line up.
            CompletableFuture.supplyAsync(FolderRepository::listContacts).thenAccept(contacts -> {
                knownContacts.addAll(contacts);
                SwtUtils.runWhenAlive(emailCombo, (Runnable) () ->emailCombo.setItems((String[]) knownContacts.stream().map(Object::toString).toArray(String[]::new)));
            });
            ToolBar inviteBar = (ToolBar) WidgetFactory2.TOOLBAR.create(row1);
            inviteBar.setLayout(GridLayoutBuilder.create().build());
            gridData = GridDataBuilder.create().align(SWT.RIGHT, GridData.CENTER).span(1, 1).grab(true, false).build();
            inviteBar.setLayoutData(gridData);
            
            inviteItem = new ToolItem(inviteBar, SWT.PUSH);
            inviteItem.setText("&Invite person");
            inviteItem.setImage(IconRegistry.get(IconKey.Add));
            inviteItem.addSelectionListener(new InviteButtonListener(this));
            return true;
        }
        return false;
    }

    protected String getInviteLabel() {
    	return "Share this folder with other people";
    }

    protected Composite buildAccessHeader(Composite panel) {
        Composite row2 = new Composite(panel, SWT.NONE);
        GridLayout rowLayout2 = GridLayoutBuilder.create().build();
        row2.setLayout(rowLayout2);
        GridData rowData2 = GridDataBuilder.create().build();
        row2.setLayoutData(rowData2);
        Label label = new Label(row2, SWT.NONE);
        // Only an admin role gets the wording for managing access; any other role, including null,
        // gets the viewing wording.
        label.setText((getCurrentRole() == TreeSectionBuilder.ADMIN) ? "Manage access to this folder" : "View access to this folder");
        label.setLayoutData(GridDataBuilder.create().build());
        Font boldFont = JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont");
        label.setFont(boldFont);
        return row2;
    }

    protected void buildAccessTable(Composite panel, Composite header) {
        Composite row3 = new Composite(panel, SWT.NONE);
        GridLayout rowLayout3 = GridLayoutBuilder.create().build();
        row3.setLayout(rowLayout3);
        GridData rowData3 = GridDataBuilder.create().grab(true, true).build();
        row3.setLayoutData(rowData3);
        accessTable = new SharedFolderAccessViewer(row3, header, getCurrentRole(), accessEntries);
        // Any change the viewer reports pushes the whole shared list back into it.
        accessTable.setChangeListener((Consumer<List>) v -> refreshTable());
        // asked for once the table exists, which its answer fills
        loadExistingAccess();
    }

    protected void loadExistingAccess() {
    	if(folder != null) {
    		// The fetch and the append run asynchronously; exceptionally catches a failure of
    		// either stage and shows an error instead of leaving the table empty without notice.
    		CompletableFuture.supplyAsync(() -> FolderRepository.fetchSharedUsers(folder.getId().toHexString())).thenAccept(users -> {
    			SwtUtils.runWhenAlive(accessTable, (Runnable) () -> {
    				for(ShareEntry user : users) {
    					accessEntries.add(new SharedFolderUser(user));
    				}
    				accessTable.setShownUsers(accessEntries);
    			});
    		}).exceptionally(ex -> {
    			SwtUtils.runWhenAlive(accessTable, (Runnable) () -> showError("The existing access to this folder could not be loaded. Please close this dialog and try again."));
    			return null;
    		});	
    	}
    }

    protected TreeSectionBuilder getCurrentRole() {
        return (folder != null) ? folder.getPermission() : null;
    }

    /**
     * Needs the invite row, since emailCombo and inviteItem are set only for an admin or a page
     * without a folder.
     */
    public void setEnabled(boolean enabled) {
        emailCombo.setEnabled(enabled);
        inviteItem.setEnabled(enabled);
        accessTable.setEnabled(enabled);
    }

    public String getEmail() {
        return emailCombo.getText().strip();
    }

    private boolean isEmailValid() {
        return EmailValidator.getInstance().isValid(getEmail());
    }

    protected void invite() {
    	if(selectedIndex == -1 || knownContacts.isEmpty()) {
    		if (isEmailValid()) {
    	        addEntry(new ShareEntry(getEmail(), TreeSectionBuilder.READONLY));
    	    } else {
                showError("Enter a valid email address.");
    	    }
    	} else {
    		// A picked contact is converted and forced to read-only access, whatever level it
    		// carried.
    		var entry = ((Contact) knownContacts.get(selectedIndex)).toShareEntry();
			entry.setAccessLevel(TreeSectionBuilder.READONLY);
    		addEntry(entry);
    	}
    }


	private void addEntry(ShareEntry newEntry) {
        if (accessEntries.stream().anyMatch(entry -> ((SharedFolderUser)entry).copy().getEmail().equalsIgnoreCase(newEntry.getEmail()))) {
            showError("This folder is already shared with provided email address. Please check again or update the access rights in the table below.");
            return;
        }
        SharedFolderUser tableEntry = new SharedFolderUser(newEntry);
        accessEntries.add(tableEntry);
        // Clearing the text also fires the modify listener, which resets selectedIndex to -1.
        emailCombo.setText("");
        refreshTable();
    }

    private void refreshTable() {
        accessTable.setUsers(accessEntries);
    }

    protected void showError(String message) {
    	// The message goes into a wrapping Link inside the dialog.
    	MessageDialogs.showFunctionMessageDialog(getShell(), "Error", (var p) -> {
    		Composite panel2 = new Composite(p, SWT.NONE);
    		panel2.setLayout(GridLayoutBuilder.create().build());
    		Link label = new Link(panel2, SWT.WRAP);
    		GridData gridData = GridDataBuilder.create().align(GridData.FILL, GridData.BEGINNING).grab(true, false).build();
            label.setLayoutData(gridData);
            label.setText(message);
            SwtUtils.adjustLink(label);
            return panel2;
    	}, MessageDialog.ERROR, new String[] { "OK" }, 0);
    }

    public List getSharedUsers() {
    	// Built from each entry's copy() rather than from the table entries themselves.
    	return (List) accessEntries.stream().map((var au) -> ((SharedFolderUser)au).copy()).collect(Collectors.toList());
    }
    
    public int getSharedCount(){
    	return accessEntries.size();
    }


    public static boolean applyPermissions(SharedFolder folder, List entries, Consumer setProgress, Shell shell) {
        var response = FolderRepository.updatePermissions(folder.getId().toHexString(), entries, setProgress);
        // A null response or a status above 300 is a failure, so 300 itself passes; 429 gets a
        // retry-later message and every other failure asks for an administrator to remain.
        if (response == null || response.getStatusCode() > 300) {
        	if((response != null) && (response.getStatusCode() == 429)) {
				// The dialog is shown only through runIfOpen with the given shell, and false is
				// still returned either way.
				SwtUtils.runIfOpen(shell, (Runnable) () -> MessageDialogs.showErrorMessage(shell, "Setting permissions failed",
						"Too many requests. Please try again later."));

        	} else {
				SwtUtils.runIfOpen(shell, (Runnable) () -> MessageDialogs.showErrorMessage(shell, "Setting permissions failed",
						"The given permissions could not be applied to the folder \"" + folder.getName()
								+ "\". Please make sure there's at least one administrator."));
        	}
            return false;
        }
        return true;
    }
}

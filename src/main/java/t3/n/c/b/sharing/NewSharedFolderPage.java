/*
 * Asks for the name of a shared folder that does not exist yet and for the people to invite,
 * reusing the access page with no folder behind it. The name field, the invite row and the access
 * table are built in that order, and the table starts with only the current user as the owning
 * administrator instead of loading members from the repository. Each edit of the name field stores
 * its trimmed text, and the proceed and validation checks test that text for emptiness and for a
 * 125-character limit.
 */
package t3.n.c.b.sharing;

import com.google.api.client.util.Strings;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.common.account.AccountDetailsHolder;
import t3.sharing.ShareEntry;
import t3.sharing.TreeSectionBuilder;
import elderex.access.ui.SharedFolderUser;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;
import t3.utils.gui.wizard.PageValidationException;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.telemetry.Telemetry;

/**
 * A wizard page to let owner input the name and initial access setting for a
 * newly created shared folder.
 */
public class NewSharedFolderPage extends ShareAccessPage {
	private Text nameText;
	private String folderName = "";

	protected NewSharedFolderPage() {
		// A null folder gives a null role, so the invite row is built, and the base member fetch
		// is replaced by loadExistingAccess below.
		super(null);
		Telemetry.INSTANCE.logCreateNewSharedFolder();
	}

	@Override
	protected void buildBody(Composite panel) {
		buildNameField(panel);
		SwtUtils.addSeparator(panel);
		buildAdminControls(panel);
		// No access header is built here, so the viewer receives a null header.
		buildAccessTable(panel, null);
	}

	protected void buildNameField(Composite panel) {
		Label label1 = new Label(panel, SWT.NONE);
		label1.setText("Enter a name for the shared folder");
		Font boldFont = JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont");
		label1.setFont(boldFont);
		GridData gridData = GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).grab(true, false).build();
		label1.setLayoutData(gridData);

		nameText = (Text) WidgetFactory2.TEXT.create(panel);
		gridData = GridDataBuilder.create().align(GridData.FILL, GridData.CENTER).grab(true, false).build();
		nameText.setLayoutData(gridData);
		// Storing the trimmed text means a name of only spaces counts as empty in the checks
		// below.
		nameText.addModifyListener(evt -> folderName = nameText.getText().trim());
	}

	@Override
	protected TreeSectionBuilder getCurrentRole() {
		// Null makes buildAdminControls treat the page as admin and show the invite controls.
		return null;
	}
	
	@Override
	protected String getInviteLabel() {
		return "Invite other people to join this folder";
	}

	@Override
	protected void loadExistingAccess() {
		// Seeds the shared list with the current user as owner with admin rights; the table
		// already exists when this runs, since buildAccessTable calls it.
		ShareEntry owner = new ShareEntry(AccountDetailsHolder.INSTANCE.getCurrentUserEmail(), TreeSectionBuilder.ADMIN);
		owner.setName(InfoProviderRegistry.currentUser().getFullName());
		owner.setOwner(true);
		accessEntries.add(new SharedFolderUser(owner));
	}

	@Override
	public boolean canFlipToNextPage() {
		return true;
	}

	@Override
	public boolean canProceed() {
		if (isInputValid()) {
			// The name is checked only while the field shows no error hint; a name of 126
			// characters is rejected, while one of 125 passes.
			if (!SwtUtils.hasErrorHint(nameText)) {
				if (Strings.isNullOrEmpty(this.folderName)) {
					showError("Folder name cannot be empty");
					return false;
				}
				if(this.folderName.length() > 125) {
					showError(QueryFolderActions.buildNameTooLongMessage("folder"));
					return false;
				}
			}
			// Even with valid input, proceeding needs a following page.
			return getNextPage() != null;
		}
		return false;
	}
	
	@Override
	public String getValidationMessage() throws PageValidationException {
		if(this.folderName.isEmpty()) {
			return "Folder name cannot be empty";
		}
		return super.getValidationMessage();
	}

	public String getFolderName() {
		return this.folderName;
	}
}

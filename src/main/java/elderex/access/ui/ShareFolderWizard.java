/*
 * Two-page wizard whose finish step creates a shared folder from the first page's name and
 * members, then copies the resources chosen on the second page into it. Finish stays disabled
 * until the first page has a non-empty folder name. If creating the folder fails, an error is
 * shown and the wizard stays open. Failed resource copies are logged, counted and reported
 * together, but the wizard still closes because the folder already exists.
 */
package elderex.access.ui;

import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import sharing.SharedEntity;
import sharing.model.FolderRepository;
import t3.sharing.ResourceEntry;
import t3.sharing.SharedUserRecord;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.WizardPageBase;

/**
 * Creates a shared folder: the first page names it and invites people with their roles, the second
 * picks local connections, tasks and queries to copy into it. Finishing creates the folder on the
 * Team Sharing service (the user becomes its administrator), invites the people and copies the
 * resources.
 */
public class ShareFolderWizard extends WizardPageBase {

    IntermediateWizardPage intermediatePage;
    FinalWizardPage finalPage;

    public ShareFolderWizard() {
        setWindowTitle("New Shared Folder");
        setNeedsProgressMonitor(false);
    }

    @Override
    public void addPages() {
        intermediatePage = new IntermediateWizardPage(this);
        finalPage = new FinalWizardPage(this);
        addWizardPage(intermediatePage);
        addWizardPage(finalPage);
    }

    @Override
    public String getFinishLabel() {
        return "&Create";
    }

    @Override
    public boolean canFinish() {
        // Guards against being asked before addPages has created the first page.
        return intermediatePage != null && !intermediatePage.getFolderName().isEmpty();
    }

    @Override
    public boolean performFinish() {
        String name = intermediatePage.getFolderName();
        List<SharedUserRecord> members = intermediatePage.getSharedUsers();
        // The second page may never have been shown. Without its control, no resources are copied.
        Map<?, ResourceEntry> resources = finalPage.getControl() == null ? Map.of() : finalPage.collectSelectedResources();
        SharedEntity folder = FolderRepository.createFolder(name, members);
        if (folder == null) {
            MessageDialogs.showErrorMessage(getShell(), "Creating the shared folder failed",
                    "The shared folder \"" + name + "\" could not be created. Please try again later.");
            return false;
        }
        // Resources are attached by the hex string of the new folder's id.
        String folderId = folder.getId().toHexString();
        int failed = 0;
        for (ResourceEntry entry : resources.values()) {
            if (FolderRepository.addResource(folderId, entry.getTypeId(), entry.getName(), entry.getContent()) == null) {
                failed++;
                Logger.warn("Could not copy {} into shared folder {}", entry.getName(), name);
            }
        }
        // Example: with 5 selected resources and 2 failures, the message begins "2 of 5 resources
        // could not be copied".
        if (failed > 0) {
            MessageDialogs.showErrorMessage(getShell(), "Copying resources failed", failed + " of "
                    + resources.size() + " resources could not be copied into the shared folder \"" + name + "\".");
        }
        return true;
    }
}

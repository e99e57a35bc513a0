/*
 * Middle page of the share-folder wizard. Its next page is always the wizard's finalPage, read
 * from the wizard each time it is asked.
 */
package elderex.access.ui;

import org.eclipse.jface.wizard.IWizardPage;

import t3.n.c.b.sharing.NewSharedFolderPage;

class IntermediateWizardPage extends NewSharedFolderPage {
    final ShareFolderWizard wizard;

    IntermediateWizardPage(ShareFolderWizard shareFolderWizard) {
        super();
        this.wizard = shareFolderWizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return wizard.finalPage;
    }
}

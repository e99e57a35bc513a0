/*
 * Last page of the share-folder wizard: it offers no next page and steps back to the wizard's
 * intermediate page.
 */
package elderex.access.ui;

import org.eclipse.jface.wizard.IWizardPage;

import t3.n.c.b.sharing.ShareResourcesPage;

class FinalWizardPage extends ShareResourcesPage {

    final ShareFolderWizard wizard;

    FinalWizardPage(ShareFolderWizard shareFolderWizard) {
        super();
        this.wizard = shareFolderWizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        // finishLayout runs every time the wizard asks for the previous page, before control moves
        // back.
        finishLayout();
        return wizard.intermediatePage;
    }

}

/*
 * The only page of the role management wizard, built on ShareAccessPage for the given shared
 * entity. Returning null as the next page makes it the last page.
 */
package elderex.access.ui;

import org.eclipse.jface.wizard.IWizardPage;

import sharing.SharedEntity;
import t3.n.c.b.sharing.ShareAccessPage;

class FirstWizardPage extends ShareAccessPage {
    final RoleManagementWizard wizard;

    FirstWizardPage(RoleManagementWizard roleManagementWizard, SharedEntity session) {
        super(session);
        this.wizard = roleManagementWizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }
}

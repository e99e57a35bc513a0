/*
 * Builds five pages over one shared TransferContext and picks their order and the finish rules by
 * mode. Both collection pages lead to the scan options. In change-source mode, finishing on the
 * scan options page changes the source. In lookup mode, finishing on the last page adds the
 * $lookup to the context's source stage.
 */
package t3.eldanex.gui.transfer;

import org.bson.Document;
import org.eclipse.jface.wizard.IWizardPage;

import t3.utils.gui.wizard.WizardPageBase;

/**
 * Changes the source collection of a view or task, or adds a $lookup stage joining a related collection (see
 * {@link TransferMode}): a start page, the collection to read from or to join, the scan options and, for a
 * $lookup, its fields. Finishing hands the result to the context's source stage.
 */
public class TransferWizard extends WizardPageBase {

    final TransferContext model;
    StartPage startPage;
    CollectionSelectionPage sourcePage;
    CollectionSelectionPage lookupPage;
    ConfirmPage scanPage;
    TransferPage resultPage;

    public TransferWizard(TransferContext model) {
        this.model = model;
        setWindowTitle(model.getMode() == TransferMode.CHANGE_SOURCE ? "Change Source Collection" : "Add $lookup");
    }

    @Override
    public void addPages() {
        startPage = new StartPage(this, model);
        sourcePage = new CollectionSelectionPage(model);
        // A separate instance from sourcePage, so getNextPage can tell the two apart by identity.
        lookupPage = new CollectionSelectionPage(model);
        scanPage = new ConfirmPage(this, model.getOptions(), false, true, true);
        resultPage = new TransferPage(model);
        addWizardPage(startPage);
        addWizardPage(sourcePage);
        addWizardPage(lookupPage);
        addWizardPage(scanPage);
        addWizardPage(resultPage);
    }

    /** The collection pages lead to the scan options; the $lookup page is the last. */
    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        if (page == sourcePage || page == lookupPage) {
            return scanPage;
        }
        // the $lookup page keeps WizardPage's getNextPage, which asks this method again
        return page == resultPage ? null : page.getNextPage();
    }

    @Override
    public boolean canFinish() {
        IWizardPage current = getContainer().getCurrentPage();
        // With no collection picked there is nothing to finish in either mode.
        if (model.getSelectedItem() == null) {
            return false;
        }
        // Change source can finish on the scan options page; a $lookup can finish only on the last
        // page, and only once all its fields are filled.
        return model.getMode() == TransferMode.CHANGE_SOURCE ? current == scanPage : current == resultPage && resultPage.isComplete();
    }

    @Override
    public boolean performFinish() {
        // Returns true, so the wizard closes even when there is nothing to apply.
        if (model.getSourceStage() == null || model.getSelectedItem() == null) {
            return true;
        }
        if (model.getMode() == TransferMode.CHANGE_SOURCE) {
            model.getSourceStage().changeSource(model.getSelectedItem());
        } else {
            // Wraps the stage's fields as { "$lookup": ... }, the same form the page previews.
            model.getSourceStage().addLookup(new Document("$lookup", model.getLookup().toDocument()));
        }
        return true;
    }
}

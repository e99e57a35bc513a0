/*
 * Sets up an export wizard for a single collection. The constructor stores the availability value
 * and turns on single-source mode in the shared state. addPages always adds a SourcePage, and adds
 * a SourceBasePage only when FeatureFlag.ROBO is off. canFinish depends on that second page, so it
 * returns true at once when ROBO is on.
 */
package t3.utils.export.wizard;

import java.util.List;

import app.utils.FeatureFlag;
import t3.utils.export.options.ExportAvailability;
import t3.utils.export.ui.wizard.pages.SourceBasePage;
import t3.utils.export.ui.wizard.pages.SourcePage;

public class CollectionExportWizard extends ExportWizardBase {

    private SourceBasePage sourcePage;

    public CollectionExportWizard(ExportAvailability dumpWizard) {
        this.state.dumpWizard = dumpWizard;
        this.state.singleSource = true;
    }

    @Override
    public void addPages() {
        addPage(new SourcePage(this.state));
        if (!FeatureFlag.ROBO.isEnabled()) {
            this.sourcePage = new SourceBasePage(this.state);
            addPage(this.sourcePage);
        }
    }

    @Override
    public boolean canFinish() {
        // This check must come first, because with ROBO enabled addPages never assigns sourcePage
        // and the call below would throw a NullPointerException.
        if (FeatureFlag.ROBO.isEnabled()) {
            return true;
        }
        return this.sourcePage.isPageComplete();
    }

    public List getSources() {
        return this.state.sources;
    }
}

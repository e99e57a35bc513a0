/*
 * A single-page wizard for picking an import format. It can finish once the format page has a
 * selection, finishing does no work, and getImportType returns that selection afterwards. Both
 * calls need addPages to have run first.
 */
package t3.utils.export.importer;

import t3.utils.gui.wizard.WizardPageBase;

public class ImportWizard extends WizardPageBase {

	private ImportFormatPage typePage;

	@Override
	public void addPages() {
		typePage = new ImportFormatPage();
		addWizardPage(typePage);
	}

	@Override
	public boolean canFinish() {
		return typePage.getSelectedFormat() != null;
	}

	@Override
	public boolean performFinish() {
		return true;
	}

	@Override
	public String getFinishLabel() {
		return "Configure";
	}

	@Override
	public String getWindowTitle() {
		return "Import";
	}


	public ImportType getImportType() {
		return typePage.getSelectedFormat();
	}

}

/*
 * An import action that is enabled only when the base action allows it, the target page is
 * configured and its firstOption is unchecked.
 */
package t3.utils.export.importer;

class ImportTaskAction extends ImportActionBase {

	final ImportTargetPage context;

	ImportTaskAction(ImportTargetPage page, String type, String operation, String target, boolean selectionRequired) {
		super(page, type, operation, target, selectionRequired);
		context = page;
	}


	@Override
	public boolean isEnabled() {
		return super.isEnabled() && context.isConfigured() && !context.firstOption.isChecked();
	}
}

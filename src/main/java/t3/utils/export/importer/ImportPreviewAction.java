/*
 * A connection filter action that is enabled only when the base action allows it and the target
 * page's secondOption is checked.
 */
package t3.utils.export.importer;

class ImportPreviewAction extends ConnectionFilterAction {

	final ImportTargetPage context;

	ImportPreviewAction(ImportTargetPage page, String type, String operation, String target, boolean selectionRequired) {
		super(page, type, operation, target, selectionRequired);
		context = page;
	}


	@Override
	public boolean isEnabled() {
		return super.isEnabled() && context.secondOption.isChecked();
	}
}

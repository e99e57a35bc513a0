/*
 * Adds a selection requirement to a ConnectionFilterAction's enabled state.
 */
package t3.utils.export.importer;

/**
 * A per-source action of an import target page; it applies only while a target is chosen (or no
 * selection is required).
 */
class ImportActionBase extends ConnectionFilterAction {

    final ImportTargetPage page;
    final boolean selectionRequired;

    ImportActionBase(ImportTargetPage page, String type, String operation, String target, boolean selectionRequired) {
        super(page, type, operation, target, true);
        this.page = page;
        this.selectionRequired = selectionRequired;
    }

    @Override
    public boolean isEnabled() {
        // With selectionRequired set, the action stays disabled until the page has a connection
        // node, whatever the superclass says.
        return super.isEnabled() && (!selectionRequired || page.connectionNode != null);
    }
}

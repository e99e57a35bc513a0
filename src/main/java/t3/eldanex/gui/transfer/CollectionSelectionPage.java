/*
 * Wizard page that lets the user pick one collection from a tree picker bound to the context's
 * connection, and records that choice in the shared TransferContext. Picker selection events reach
 * onSelectionChanged, which writes the choice into the context, and isPageComplete reads it back.
 * createPageContent must run before refresh or dispose, since both use the picker it builds.
 */
package t3.eldanex.gui.transfer;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.CollectionPicker;
import t3.eldanex.gui.schema.CollectionSelection;
import app.utils.Platform;
import t3.utils.gui.wizard.BasePage;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.tree.CollectionNode;

public class CollectionSelectionPage extends BasePage {

    // ====================================================
    // Members
    // ====================================================
    private final TransferContext model;
    private CollectionPicker viewer;

    // ====================================================
    // Construction
    // ====================================================
    public CollectionSelectionPage(final TransferContext model) {
        super("collectionSelectionPage");
        this.setTitle("Select collection");
        this.setDescription("Choose a new collection from the connection tree");
        this.model = model;
    }

    // ====================================================
    // Methods
    // ====================================================
    @Override
    public void createPageContent(Composite parent) {
        this.getShell().setLayout(GridLayoutBuilder.create().margins(0, 0).build());
        parent.setLayout(GridLayoutBuilder.create().margins(0, 0).build());

        createHeader(parent, this.getTitle(), this.getDescription());

        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(GridLayoutBuilder.create().extendedMargins(15, 15, 0, 6).spacing(-1, 15).build());
        // align(4, 4) is SWT.FILL in both directions, which together with grab lets the picker
        // stretch with the page; the width hint is larger on Linux.
        area.setLayoutData(GridDataBuilder.create().align(4, 4).grab(true, true).hint(Platform.isLinux() ? 650 : 600, 300).build());

        this.viewer = new CollectionPicker(area, false, 4, this::onSelectionChanged, this.model.getConnection());
    }

    private void onSelectionChanged(final IStructuredSelection selection) {
        var obj = selection.toList();
        // Each element overwrites the context's choice, so with several selected the last one wins
        // and a trailing non-collection node clears it; an empty selection leaves the previous
        // choice in place.
        for (final Object o : obj) {
            if (o instanceof CollectionNode are) {
                this.model.setSelectedItem(new CollectionSelection(are.getConnectionNode().getConnection(), are.getDatabaseName(), are.getName()));
            } else {
                this.model.setSelectedItem((CollectionSelection) null);
            }
        }
        // The buttons must be re-evaluated here because isPageComplete depends on the item just
        // written.
        this.getWizard().getContainer().updateButtons();
    }


    @Override
    public void refresh() {
        this.viewer.reload();
    }

    @Override
    public boolean isPageComplete() {
        // Without a selected collection the page is incomplete, whatever the base page reports;
        // with one, it counts as complete only while it is the current page.
        if (this.model.getSelectedItem() == null) return false;
        return this.isCurrentPage() && super.isPageComplete();
    }

    @Override
    public void dispose() {
        super.dispose();
        this.viewer.dispose();
    }
}

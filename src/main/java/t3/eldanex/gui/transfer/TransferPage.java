/*
 * Shows the current source and the picked collection and, once prepare has run, edits the
 * $lookup's local field, foreign field and output field with a live JSON preview. Every edit of a
 * field goes through store, which writes all three texts into the context's LookupStage and asks
 * the wizard to update its buttons. prepare fills defaults into that stage and copies them into
 * the texts. isComplete checks the stage only after prepare, so before that the page never blocks
 * the wizard.
 */
package t3.eldanex.gui.transfer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.wizard.BasePage;

/**
 * A page of the transfer wizard that shows what the wizard will do; once prepared for a $lookup it also edits the
 * stage's local field, foreign field and output field, and shows the stage.
 */
class TransferPage extends BasePage {

    final TransferContext model;
    private Label summary;
    private Composite lookupArea;
    private Text localField;
    private Text foreignField;
    private Text asField;
    private Text preview;
    /**
     * Set by prepare and never reset; it decides whether the lookup fields show and whether
     * isComplete checks them.
     */
    private boolean prepared;

    TransferPage(TransferContext model) {
        super("transferPage");
        this.model = model;
        setTitle(model.getMode() == TransferMode.CHANGE_SOURCE ? "Change source collection" : "Add $lookup stage");
        setDescription(model.getMode() == TransferMode.CHANGE_SOURCE
                ? "Read the documents from another collection"
                : "Join the documents of a related collection");
    }

    @Override
    public void createPageContent(Composite parent) {
        createHeader(parent, getTitle(), getDescription());
        summary = new Label(parent, SWT.WRAP);
        summary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        lookupArea = new Composite(parent, SWT.NONE);
        lookupArea.setLayout(new GridLayout(2, false));
        lookupArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        localField = field("Local field:");
        foreignField = field("Foreign field:");
        asField = field("Output array field:");
        preview = new Text(lookupArea, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        preview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // prepare may run before the widgets exist, so the fields are shown here only if it
        // already has.
        lookupArea.setVisible(prepared);
        refresh();
    }

    private Text field(String label) {
        new Label(lookupArea, SWT.NONE).setText(label);
        Text text = new Text(lookupArea, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A keystroke in any one of the three fields stores all three.
        text.addModifyListener(e -> store());
        return text;
    }

    /** Fills the $lookup from the collection picked and shows its fields for editing. */
    public void prepare() {
        LookupStage lookup = model.getLookup();
        if (model.getSelectedItem() != null) {
            // The picked collection's name becomes from; with nothing picked, from keeps its
            // previous value.
            lookup.setFrom(model.getSelectedItem().getCollection());
        }
        if (lookup.getLocalField() == null) {
            lookup.setLocalField("_id");
        }
        if (lookup.getForeignField() == null) {
            lookup.setForeignField("_id");
        }
        if (lookup.getAs() == null) {
            // Defaults the output field to the joined collection's name, e.g. from orders gives as
            // orders; it stays null while from is null.
            lookup.setAs(lookup.getFrom());
        }
        prepared = true;
        if (lookupArea != null && !lookupArea.isDisposed()) {
            lookupArea.setVisible(true);
            // read before the first text is set: each text's edit stores all three fields
            String local = lookup.getLocalField();
            String foreign = lookup.getForeignField();
            // Falls back to an empty string because SWT's setText does not accept null.
            String as = lookup.getAs() == null ? "" : lookup.getAs();
            // For example, with foreign field _id and an empty foreign text, setting the local
            // text first stores an empty foreign field; showing the values read above keeps _id.
            show(localField, local);
            show(foreignField, foreign);
            show(asField, as);
        }
    }

    /** Sets the text only when it differs: each edit updates the wizard's buttons, which prepare this page again. */
    private static void show(Text text, String value) {
        if (!text.getText().equals(value)) {
            text.setText(value);
        }
    }

    private void store() {
        LookupStage lookup = model.getLookup();
        // Trimmed, so surrounding spaces never reach the stage and a field of only spaces counts
        // as blank in isComplete.
        lookup.setLocalField(localField.getText().trim());
        lookup.setForeignField(foreignField.getText().trim());
        lookup.setAs(asField.getText().trim());
        // Built from the stage rather than from the texts, so it shows the same content that
        // performFinish adds.
        preview.setText("{ \"$lookup\": " + lookup.toDocument().toJson() + " }");
        // Null while the page is not yet inside a wizard container.
        if (getContainer() != null) {
            getContainer().updateButtons();
        }
    }

    @Override
    public void refresh() {
        // refresh can be called before createPageContent or after the page is disposed.
        if (summary == null || summary.isDisposed()) {
            return;
        }
        String source = model.getDatabase() + "." + model.getCollectionName();
        String picked = model.getSelectedItem() == null ? "(not chosen yet)" : model.getSelectedItem().toString();
        summary.setText(model.getMode() == TransferMode.CHANGE_SOURCE
                ? "Source now: " + source + "\nNew source: " + picked
                : "Documents of " + source + " are joined with " + picked);
        // Lays the parent out again because the summary's text, and with it its wrapped height,
        // changes.
        summary.getParent().layout(true, true);
    }

    @Override
    public boolean isComplete() {
        if (!prepared) {
            // Before prepare the page counts as complete, so it never holds up change-source mode.
            return true;
        }
        LookupStage lookup = model.getLookup();
        // For example, local _id, foreign customerId and an output field of only spaces is
        // incomplete, because as is blank.
        return lookup.getFrom() != null && notBlank(lookup.getLocalField()) && notBlank(lookup.getForeignField())
                && notBlank(lookup.getAs());
    }

    private static boolean notBlank(String text) {
        return text != null && !text.isBlank();
    }
}

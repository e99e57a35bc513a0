/*
 * Options panel with a single text field for a foreign key's name. loadConstraint fills the field
 * from a constraint and saveConstraint copies the text back. Edits notify onNameChanged.
 */
package t3.eldanex.gui.editors;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.sqlexport.mongomappings.ConstraintSpec;
import t3.utils.sqlexport.mongomappings.ForeignKeyConstraint;

/**
 * Editor display panel for foreign keys.
 */
class ForeignKeyPanel extends OptionsPanelBase {
    private Text foreignKeyNameText;

    public ForeignKeyPanel(Composite parentControl) {
        super(parentControl, "Store data in a new SQL table and create a link " +
                "using a foreign key on the parent table.");

        /*
         * Fields.
         */
        Label foreignKeyNameLabel = (Label) addControl(new Label(this, SWT.WRAP));
        foreignKeyNameLabel.setText("Foreign key name: ");

        foreignKeyNameText = (Text) addField(new Text(this, SWT.BORDER));
        // SWT also fires modify events on setText, so loading a constraint triggers onNameChanged
        // as well.
        foreignKeyNameText.addModifyListener(event -> {
            onNameChanged();
        });
    }

    @Override
    protected void loadConstraint(ConstraintSpec constraint) {
        /*
         * Name.
         */
        String foreignKeyName = "";
        // Any other constraint type leaves the field empty.
        if (constraint instanceof ForeignKeyConstraint) {
            ForeignKeyConstraint c = (ForeignKeyConstraint) constraint;
            foreignKeyName = c.getName();
        }
        foreignKeyNameText.setText(foreignKeyName);
    }

    @Override
    protected void saveConstraint(ConstraintSpec constraint) {
        String userInput = foreignKeyNameText.getText();
        if (constraint instanceof ForeignKeyConstraint) {
            ForeignKeyConstraint c = (ForeignKeyConstraint) constraint;
            // setName is called only when the text differs, so an unchanged name leaves the
            // constraint untouched, while an empty field still replaces a non-empty name.
            if (!Objects.equals(c.getName(), userInput))
                c.setName(userInput);
        }
    }
}

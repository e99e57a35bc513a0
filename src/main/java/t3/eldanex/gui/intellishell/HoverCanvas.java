/*
 * Shows a "Database:" label and a text field holding the shell's current database. A switch goes
 * through applyName, which stores the name and calls onApply, while showName only updates what the
 * field displays. Pressing Enter moves the focus away from the field, so its focus-lost listener
 * runs just as when the user leaves it.
 */
package t3.eldanex.gui.intellishell;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The field showing the shell's current database. Typing another name (or an alias such as
 * "default") and leaving the field switches the shell to that database.
 */
class HoverCanvas extends Composite {

    final Text nameField;
    /** Names that stand for other names, e.g. "default" for the tab's first database. */
    final Map<String, String> aliases = new HashMap<>();
    /**
     * The last name applied or shown; applyName puts it back when the typed name is blank.
     */
    String currentName;
    private final Consumer<String> onApply;

    HoverCanvas(Composite parent, String database, Consumer<String> onApply) {
        super(parent, SWT.NONE);
        this.onApply = onApply;
        this.currentName = database;
        setLayout(GridLayoutBuilder.builder().numColumns(2).equalWidth(false).margins(0, 0).spacing(4, 0).build());
        Label label = new Label(this, SWT.NONE);
        label.setText("Database:");
        nameField = new Text(this, SWT.BORDER | SWT.SINGLE);
        nameField.setText(database == null ? "" : database);
        nameField.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).widthHint(140, -1).build());
        nameField.setToolTipText("The shell's current database; type another name to switch");
        // With no database, the alias falls back to "test".
        aliases.put("default", database == null ? "test" : database);
        nameField.addFocusListener(new ShellFocusLostListener(this));
        // DefaultSelection is Enter in a single-line text; focusing the parent makes the field
        // lose focus.
        nameField.addListener(SWT.DefaultSelection, e -> nameField.getParent().forceFocus());
    }

    /** Switches to the database and shows its name. */
    void applyName(String name) {
        if (name == null || name.isBlank()) {
            // A blank entry switches nothing and restores the current name.
            nameField.setText(currentName == null ? "" : currentName);
            return;
        }
        currentName = name;
        nameField.setText(name);
        onApply.accept(name);
    }

    /** Shows the database the shell is on, without switching. */
    void showName(String name) {
        // Skipped while the user is typing in the field, so that a shell update never overwrites
        // their input, and skipped after disposal.
        if (name != null && !nameField.isDisposed() && !nameField.isFocusControl()) {
            currentName = name;
            nameField.setText(name);
        }
    }
}

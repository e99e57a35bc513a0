/*
 * Message dialog with a group of option buttons below the message. One label gives a check box and
 * several labels give radio buttons. Each click updates selection, which getCheckboxSelection
 * returns after the dialog closes.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog with a group of options below the message (one is chosen); the chosen option's
 * index is read after the dialog closed.
 */
public class CheckboxMessageDialog extends CustomMessageDialog {

    private final String groupLabel;
    private final String[] optionLabels;
    /**
     * Starts as defaultOption and changes only through the button listeners.
     */
    private int selection;

    public CheckboxMessageDialog(Shell parentShell, String title, String message, int kind, String[] buttonLabels,
            int defaultIndex, String groupLabel, String[] optionLabels, int defaultOption) {
        // The null argument means the dialog has no custom image.
        super(parentShell, title, null, message, kind, buttonLabels, defaultIndex);
        this.groupLabel = groupLabel;
        // A null array counts as no options, so createCustomArea can use length without a null
        // check.
        this.optionLabels = optionLabels == null ? new String[0] : optionLabels;
        this.selection = defaultOption;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        // With no options, no group is created and the dialog shows only the message.
        if (optionLabels.length == 0) {
            return null;
        }
        Group group = new Group(parent, SWT.NONE);
        group.setText(groupLabel == null ? "" : groupLabel);
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // A single option becomes a check box that can be cleared; several options become radio
        // buttons, of which exactly one can be chosen.
        int style = optionLabels.length == 1 ? SWT.CHECK : SWT.RADIO;
        for (int i = 0; i < optionLabels.length; i++) {
            final int index = i;
            Button button = new Button(group, style);
            button.setText(optionLabels[i]);
            // Only the button whose index equals defaultOption starts selected; a value outside
            // the range leaves none selected, and getCheckboxSelection still returns that value
            // until a click.
            button.setSelection(i == selection);
            button.addListener(SWT.Selection, e -> {
                // A radio button that loses its selection fires an event too, so only the button
                // being selected records its index.
                if (button.getSelection()) {
                    selection = index;
                } else if (style == SWT.CHECK) {
                    // Clearing the single check box sets selection to -1; for example, checking it
                    // gives 0 and clearing it again gives -1.
                    selection = -1;
                }
            });
        }
        return group;
    }

    /** The index of the chosen option (for a single check box: 0 when checked, -1 when not). */
    public int getCheckboxSelection() {
        return selection;
    }
}

/*
 * Shows the selected operation's log lines in an information dialog, in a read-only, scrollable
 * text area built by a callback the dialog calls with its content parent.
 */
package t3.eldanex.gui.sidebar;

import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Operations pane &gt; Show status log: shows the status log of the selected operation (what it
 * did, warnings, the error that stopped it) in a dialog whose text can be copied.
 */
class ShowStatusLogListener extends SelectionAdapter {

    final OperationsPane owner;

    ShowStatusLogListener(OperationsPane owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.getSelectedOperation().ifPresent(operation -> {
            List<String> log = operation.getLog();
            // An empty log gets a fixed message instead of a blank area; otherwise the lines are
            // joined with newlines.
            String text = log.isEmpty() ? "The operation has not logged anything." : String.join("\n", log);
            // The dialog calls this function with its own parent composite, so the text widget is
            // created inside the dialog.
            Function<Composite, Control> area = parent -> {
                Text logText = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
                logText.setText(text);
                GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
                // The hints give the area a size of 560 by 320 pixels instead of sizing it to the
                // text.
                data.widthHint = 560;
                data.heightHint = 320;
                logText.setLayoutData(data);
                return logText;
            };
            // The single Close button is index 0, the default; the title includes the operation's
            // title.
            MessageDialogs.showFunctionMessageDialog(owner.getShell(), "Status log - " + operation.getTitle(), area,
                    MessageDialog.INFORMATION, new String[] {"Close"}, 0);
        });
    }
}

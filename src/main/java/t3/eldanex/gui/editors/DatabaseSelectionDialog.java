/*
 * Dialog that lists the given databases in a table and hands back the name of the row the user
 * picks. Selection changes, the base class's button-update hook and double-clicks all go through
 * updateOkEnabled. That method enables OK only while a row is selected, and records that row's
 * text as the selected name. A double-click also confirms the dialog once a name is known. Callers
 * read getSelectedName after the dialog has closed.
 */
package t3.eldanex.gui.editors;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A dialog that allows selection of a target database.
 */
public class DatabaseSelectionDialog extends AbstractDialog
{
	// model

	private String selectedName;
	/**
	 * Raw list passed unchanged to the table viewer as its input; the dialog never alters it.
	 */
	private List databases;

	// UI

	private TableViewer databaseViewer;

	/**
	 * Construct a new database selection dialog.
	 *
	 * @param parentShell the parent shell
	 */
	protected DatabaseSelectionDialog(Shell parentShell, List databases)
	{
		super(parentShell);
		this.databases = databases;
	}

	// dialog

	/**
	 * Configure the dialog and shell.
	 * 
	 * @param shell the shell being configured
	 */
	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Select a Database");
	}

	/**
	 * Create the dialog area.
	 * 
	 * @param parent the parent composite
	 * @return the control for the area
	 */
	@Override
	protected Control createDialogArea(final Composite parent)
	{
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(GridDataBuilder.createFill().grab(true, true).build());
		container.setLayout(GridLayoutBuilder.create().numColumns(1).extendedMargins(8, 8, 15, 0).build());

		// top label
		final Label label = new Label(container, SWT.NONE);
		label.setText("Please select a database:");
		label.setLayoutData(GridDataBuilder.create().align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(true, false).build());

		// database table
		final KeyBindings viewerComposite = new KeyBindings(container, SWT.BORDER);
		// The size hint gives the table a preferred size of 300 by 200, so the dialog opens with
		// room for rows regardless of how many databases there are.
		viewerComposite.setLayoutData(GridDataBuilder.createFill().grab(true, true).hint(300, 200).build());
		databaseViewer = viewerComposite.getViewer();
		databaseViewer.getTable().addSelectionListener(new DraftState(this));

		Image dbImg = IconRegistry.getImage(IconKey.Database);
		// Every row gets the same database icon; row text comes from this label provider.
		viewerComposite.setLabelProvider(new SizeHint(this, dbImg));
		// The selection is re-read before confirming so that selectedName matches the clicked row;
		// without a selected row nothing is confirmed.
		databaseViewer.addDoubleClickListener(event -> {
			updateOkEnabled();
			if (selectedName != null)
				okPressed();
		});

		// Input is set after the providers and listeners are installed, so the first rendering
		// already uses them.
		databaseViewer.setInput(databases);
		// Focus goes to the table so the user can select with the keyboard straight away.
		databaseViewer.getTable().setFocus();
		return container;
	}

	@Override
	protected void updateButtons()
	{
		updateOkEnabled();
	}

	protected void updateOkEnabled()
	{
		// Only the first selected row counts, and its name is the text the label provider rendered
		// for it.
		TableItem[] selectedItems = databaseViewer.getTable().getSelection();
		if (selectedItems != null && selectedItems.length > 0) {
			selectedName = selectedItems[0].getText();
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		} else {
			// selectedName is left untouched here, so it keeps the text of the last row that was
			// selected.
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}
	}

	/**
	 * @return the selected database
	 */
	public String getSelectedName()
	{
		// Null until some row has been selected.
		return selectedName;
	}
}

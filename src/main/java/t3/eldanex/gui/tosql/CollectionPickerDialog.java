/*
 * Lets the user pick collections from one database of a connection: createDialogArea fills the
 * database combo, and each selection change reloads the check list through showCollections.
 * okPressed copies the chosen database and checked names into fields before the dialog closes, so
 * callers read getDatabase and getCollections after open returns OK. Listing failures are logged
 * and leave the lists empty rather than stopping the dialog.
 */
package t3.eldanex.gui.tosql;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;

/**
 * Picks collections of one database of a MongoDB connection: the database in a drop-down, its
 * collections as check boxes.
 */
class CollectionPickerDialog extends Dialog
{
	private final Connection connection;
	private Combo databaseCombo;
	private CheckboxTableViewer collections;
	/**
	 * database and chosen are filled only in okPressed, so after Cancel they stay null and empty.
	 */
	private String database;
	private final List<String> chosen = new ArrayList<>();

	CollectionPickerDialog(Shell shell, Connection connection)
	{
		super(shell);
		this.connection = connection;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Add Collections");
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		// Two columns: the label and combo share the first row, and the check list spans both
		// columns below.
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Database:");
		databaseCombo = new Combo(area, SWT.READ_ONLY);
		databaseCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// If the databases cannot be listed, the combo stays empty and the dialog still opens with
		// nothing to pick.
		try
		{
			for (String name : connection.getDatabaseNames())
			{
				databaseCombo.add(name);
			}
		}
		catch (RuntimeException e)
		{
			Logger.warn(e, "Could not list the databases of {}", connection.getDisplayName());
		}
		collections = CheckboxTableViewer.newCheckList(area, SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		listData.widthHint = 360;
		listData.heightHint = 240;
		collections.getTable().setLayoutData(listData);
		collections.setContentProvider(ArrayContentProvider.getInstance());
		// A programmatic select does not fire SWT's Selection event, so the first database's
		// collections are loaded by an explicit call below.
		databaseCombo.addListener(SWT.Selection, e -> showCollections());
		if (databaseCombo.getItemCount() > 0)
		{
			databaseCombo.select(0);
			showCollections();
		}
		return area;
	}

	private void showCollections()
	{
		String name = databaseCombo.getText();
		try
		{
			collections.setInput(connection.listCollections(name, false).toArray());
		}
		catch (RuntimeException e)
		{
			Logger.warn(e, "Could not list the collections of {}", name);
			// Empty input clears the previous database's names after a failure.
			collections.setInput(new Object[0]);
		}
	}

	@Override
	protected void okPressed()
	{
		// Read before super.okPressed, which closes the dialog and disposes these widgets.
		database = databaseCombo.getText();
		for (Object checked : collections.getCheckedElements())
		{
			chosen.add(String.valueOf(checked));
		}
		super.okPressed();
	}

	String getDatabase()
	{
		return database;
	}

	List<String> getCollections()
	{
		return chosen;
	}
}

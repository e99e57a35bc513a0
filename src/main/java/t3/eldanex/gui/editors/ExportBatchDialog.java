/*
 * Shows the migration target settings in a modal dialog and, on OK, writes only the changed values
 * back into the given ExportSettings and mapping options, recording each setting that changed.
 * createDialogArea fills the widgets from the settings, and okPressed compares each widget with
 * the setting it came from; the target is written only there. The connection combo and the
 * connections list are refilled together from the connection store, and their indexes must stay
 * aligned because a combo index is looked up in the list.
 */
package t3.eldanex.gui.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.sqlexport.ExportSetting;
import t3.utils.sqlexport.ExportSettings;
import t3.utils.sqlexport.mongomappings.MappingOptions;
import t3.veltavio.SqlFormat;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;
import t3.veltavio.gui.SqlConnectionsDialog;

/**
 * The target of a whole migration to SQL: a live database (a saved SQL connection and the database
 * in it) or a folder of script files, the SQL dialect and the defaults of new mappings. The
 * settings that were changed are the selection.
 */
class ExportBatchDialog extends Dialog
{
	private final ExportSettings target;
	private final MappingOptions options;
	/**
	 * Filled by okPressed, in the order the settings are checked there.
	 */
	private final List<ExportSetting> selection = new ArrayList<>();
	/**
	 * Index i matches item i of connectionCombo; both are rebuilt together in fillConnections.
	 */
	private final List<SqlConnection> connections = new ArrayList<>();
	private Button serverButton;
	private Combo connectionCombo;
	private Text databaseText;
	private Text folderText;
	private FormatPanel formatPanel;
	private OptionsPanel optionsPanel;

	ExportBatchDialog(Shell shell, ExportSettings target, MappingOptions options)
	{
		super(shell);
		this.target = target;
		this.options = options;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Migration Target");
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));

		Group where = new Group(area, SWT.NONE);
		where.setText("Export to");
		where.setLayout(new GridLayout(3, false));
		where.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Only this radio button is kept as a field: both radios share one group, so SWT keeps
		// exactly one of them selected and okPressed needs to read just this one.
		serverButton = new Button(where, SWT.RADIO);
		serverButton.setText("A live SQL database");
		serverButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		new Label(where, SWT.NONE).setText("SQL connection:");
		connectionCombo = new Combo(where, SWT.READ_ONLY);
		connectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button manage = new Button(where, SWT.PUSH);
		manage.setText("Manage...");
		manage.addListener(SWT.Selection, e -> {
			// The combo is rebuilt from the store because connections may have been added, renamed
			// or deleted; the one chosen in the dialog is selected, else the previous selection is
			// kept if it still exists.
			SqlConnection chosen = SqlConnectionsDialog.choose(getShell());
			fillConnections(chosen == null ? selectedConnection() : chosen.getId());
		});
		new Label(where, SWT.NONE).setText("Database:");
		databaseText = new Text(where, SWT.BORDER);
		databaseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// A null database name shows as empty text; okPressed turns empty text back into null.
		databaseText.setText(target.getTargetDatabaseName() == null ? "" : target.getTargetDatabaseName());

		Button fileButton = new Button(where, SWT.RADIO);
		fileButton.setText("SQL script files in a folder");
		fileButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		new Label(where, SWT.NONE).setText("Folder:");
		folderText = new Text(where, SWT.BORDER);
		GridData folderData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		folderData.widthHint = 320;
		folderText.setLayoutData(folderData);
		folderText.setText(target.getTargetDirectory() == null ? "" : target.getTargetDirectory());
		Button browse = new Button(where, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> {
			DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.NONE);
			dialog.setFilterPath(folderText.getText());
			String folder = dialog.open();
			if (folder != null)
			{
				folderText.setText(folder);
			}
		});
		serverButton.setSelection(target.isExportToServer());
		fileButton.setSelection(!target.isExportToServer());
		// Must run after connectionCombo exists; an id not found in the store leaves the combo
		// with no selection.
		fillConnections(target.getTargetConnectionId());

		// No change listener is given; the format is read once, in okPressed.
		formatPanel = new FormatPanel(area, target.getSqlFormat(), null);
		formatPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		Group defaults = new Group(area, SWT.NONE);
		defaults.setText("New mappings");
		defaults.setLayout(new GridLayout(1, false));
		defaults.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		optionsPanel = new OptionsPanel(defaults, options);
		return area;
	}

	private void fillConnections(UUID selected)
	{
		// Clears and refills the list and the combo together so that a combo index always names
		// the same connection in the list; when selected is null or unknown, nothing is selected.
		connections.clear();
		connections.addAll(SqlConnectionStore.getInstance().getConnections());
		connectionCombo.removeAll();
		for (int i = 0; i < connections.size(); i++)
		{
			connectionCombo.add(connections.get(i).getName());
			if (connections.get(i).getId().equals(selected))
			{
				connectionCombo.select(i);
			}
		}
	}

	private UUID selectedConnection()
	{
		// A selection index of -1, meaning nothing is chosen, becomes a null id.
		int index = connectionCombo.getSelectionIndex();
		return index < 0 ? null : connections.get(index).getId();
	}

	@Override
	protected void okPressed()
	{
		// Each block below writes a value only when it differs from the current setting and
		// records which setting changed; a value left as it was adds nothing.
		boolean server = serverButton.getSelection();
		if (server != target.isExportToServer())
		{
			target.setExportToServer(server);
			selection.add(ExportSetting.ExportToServer);
		}
		UUID connection = selectedConnection();
		if (!Objects.equals(connection, target.getTargetConnectionId()))
		{
			target.setTargetConnectionId(connection);
			selection.add(ExportSetting.TargetConnectionId);
		}
		String database = databaseText.getText().trim();
		// Blank input and a null setting count as equal, so clearing an unset name is no change;
		// e.g. the text "  " trims to "" and is compared as null.
		if (!Objects.equals(database.isEmpty() ? null : database, target.getTargetDatabaseName()))
		{
			target.setTargetDatabaseName(database.isEmpty() ? null : database);
			selection.add(ExportSetting.TargetConnectionId);
		}
		String folder = folderText.getText().trim();
		if (!folder.equals(target.getTargetDirectory()))
		{
			target.setTargetDirectory(folder);
			selection.add(ExportSetting.TargetDirectoryPath);
		}
		SqlFormat format = formatPanel.getFormat();
		// SqlFormat is an enum, so comparing by identity is enough.
		if (format != target.getSqlFormat())
		{
			target.setSqlFormat(format);
			selection.add(ExportSetting.TargetSqlFormat);
		}
		// The panel tracks whether its controls were edited; only then are the defaults copied
		// into options and handed to the target.
		if (optionsPanel.modified)
		{
			optionsPanel.applyTo(options);
			target.setMappingDefaults(options);
			selection.add(ExportSetting.MappingDefaults);
		}
		// Closing comes last, after target and options are updated and the selection is filled, so
		// the caller reads a finished result once open returns OK.
		super.okPressed();
	}

	/** The settings changed with OK; empty when cancelled or nothing changed. */
	List<ExportSetting> getSelection()
	{
		return selection;
	}
}

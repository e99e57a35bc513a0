/*
 * Builds its form from the kind of node given: a null node adds a field chooser for a new column,
 * a column shows its SQL type, and a parent node shows an element type only when it has a value
 * type, plus foreign-key and array panels when they apply. okPressed validates and stores the
 * name, field and type in fields; the caller then calls apply for an edited node or createColumn
 * for a new one, and only after open returned OK.
 */
package t3.eldanex.gui.editors;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.mongomappings.ColumnMapping;
import t3.utils.sqlexport.mongomappings.ParentMapping;
import t3.utils.sqlexport.mongomappings.SqlSource;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.veltavio.tosql.SqlType;

/**
 * Edits a node of a mapping tree (its column or table name, a column's type, a child table's
 * foreign key) or, given no node, asks for a new column: the field it reads and its name and type.
 */
class MappingEditDialog extends Dialog
{
	private final SqlSource source;
	private final List<String> fieldChoices;
	private Combo fieldCombo;
	private Text nameText;
	private Combo typeCombo;
	private ForeignKeyPanel foreignKeyPanel;
	private ArrayMappingPane arrayPane;
	/**
	 * Set in okPressed; read by apply and createColumn, which are meaningful only after OK.
	 */
	private String field;
	private String name;
	private SqlType type;

	/**
	 * @param source       the node to edit; null to add a column
	 * @param fieldChoices the fields a new column can read (not yet mapped)
	 */
	MappingEditDialog(Shell shell, SqlSource source, List<String> fieldChoices)
	{
		super(shell);
		this.source = source;
		this.fieldChoices = fieldChoices;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(source == null ? "Add Column Mapping" : "Edit Mapping");
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		if (source == null)
		{
			new Label(area, SWT.NONE).setText("Field:");
			fieldCombo = new Combo(area, SWT.DROP_DOWN);
			fieldCombo.setItems(fieldChoices.toArray(new String[0]));
			fieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			fieldCombo.addListener(SWT.Modify, e -> {
				// nameText is created after this combo, so a Modify before then is ignored;
				// afterwards each field typed or chosen rewrites the name with its sanitized form.
				if (nameText != null)
				{
					nameText.setText(TableMapping.sanitize(fieldCombo.getText()));
				}
			});
		}
		// A table node gets a table-name label, another parent node a column-prefix label, and a
		// column or a new column a column-name label.
		new Label(area, SWT.NONE).setText(source instanceof ParentMapping parentNode && parentNode.isTable() ? "Table name:"
			: source instanceof ParentMapping ? "Column prefix:" : "Column name:");
		nameText = new Text(area, SWT.BORDER);
		GridData nameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameData.widthHint = 280;
		nameText.setLayoutData(nameData);
		nameText.setText(source == null ? "" : source.getName());
		SqlType shownType = source instanceof ColumnMapping column ? column.getType()
			: source instanceof ParentMapping node ? node.getValueType() : SqlType.STRING;
		// With no node shownType is STRING, so a new column always gets a type combo; an existing
		// node without a type gets none, and type stays null.
		if (source == null || shownType != null)
		{
			new Label(area, SWT.NONE).setText(source instanceof ParentMapping ? "Element type:" : "SQL type:");
			typeCombo = new Combo(area, SWT.READ_ONLY);
			for (SqlType value : SqlType.values())
			{
				typeCombo.add(value.getDescription());
			}
			// Combo item i is SqlType.values()[i], so the ordinal is the combo index.
			typeCombo.select(shownType.ordinal());
			typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		if (source instanceof ParentMapping node && node.getForeignKey() != null)
		{
			foreignKeyPanel = new ForeignKeyPanel(area);
			foreignKeyPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
			foreignKeyPanel.setConstraint(node.getForeignKey());
		}
		if (source instanceof ParentMapping node && node.getKind() == ParentMapping.Kind.ARRAY_TABLE)
		{
			arrayPane = new ArrayMappingPane(area);
			arrayPane.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
			arrayPane.refresh();
		}
		return area;
	}

	@Override
	protected void okPressed()
	{
		// The stored name is the sanitized text, while the empty check looks at the trimmed raw
		// text.
		name = TableMapping.sanitize(nameText.getText().trim());
		if (nameText.getText().trim().isEmpty())
		{
			MessageDialogs.showWarning(getShell(), "Mapping", "Please enter a name.");
			// Returning without super.okPressed keeps the dialog open for a correction.
			return;
		}
		if (fieldCombo != null)
		{
			field = fieldCombo.getText().trim();
			if (field.isEmpty())
			{
				MessageDialogs.showWarning(getShell(), "Mapping", "Please choose the field the column reads.");
				return;
			}
		}
		// Null when no type combo was shown; apply then skips the type and createColumn uses
		// STRING.
		type = typeCombo == null ? null : SqlType.values()[typeCombo.getSelectionIndex()];
		if (foreignKeyPanel != null)
		{
			// The panel's save is called only here, on OK, so Cancel never reaches it.
			foreignKeyPanel.save();
		}
		super.okPressed();
	}

	/** Writes the edits to the node. */
	void apply()
	{
		source.setName(name);
		if (source instanceof ColumnMapping column && type != null)
		{
			column.setType(type);
		}
		// A parent node's element type is written only when it already had one, which is the case
		// in which the type combo was shown.
		if (source instanceof ParentMapping node && node.getValueType() != null && type != null)
		{
			node.setValueType(type);
		}
	}

	/** The new column asked for. */
	ColumnMapping createColumn()
	{
		return new ColumnMapping(field, name, type == null ? SqlType.STRING : type);
	}
}

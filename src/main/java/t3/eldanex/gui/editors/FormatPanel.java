/*
 * Shows the SQL formats in a read-only combo, in enum order, and reports the current format
 * through getFormat and the optional change callback.
 */
package t3.eldanex.gui.editors;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.veltavio.SqlFormat;

/**
 * Picks the SQL dialect of a migration; the listener hears each new choice.
 */
class FormatPanel extends Composite
{
	final Combo formatCombo;
	/**
	 * getFormat reads this index rather than the combo, so the combo's choice appears there only
	 * once this field is updated; it indexes SqlFormat.values().
	 */
	int selectedIndex;
	private final Consumer<SqlFormat> onChange;

	FormatPanel(Composite parent, SqlFormat initial, Consumer<SqlFormat> onChange)
	{
		super(parent, SWT.NONE);
		this.onChange = onChange;
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		setLayout(layout);
		new Label(this, SWT.NONE).setText("SQL format:");
		formatCombo = new Combo(this, SWT.READ_ONLY);
		for (SqlFormat format : SqlFormat.values())
		{
			formatCombo.add(format.getDescription());
		}
		// Combo item i is SqlFormat.values()[i], so the ordinal doubles as the combo index; a null
		// initial format falls back to MYSQL.
		selectedIndex = (initial == null ? SqlFormat.MYSQL : initial).ordinal();
		formatCombo.select(selectedIndex);
		formatCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		formatCombo.addSelectionListener(new FormatSelectionListener(this));
	}

	SqlFormat getFormat()
	{
		return SqlFormat.values()[selectedIndex];
	}

	void formatChanged()
	{
		// The callback is optional; the export dialog passes null and reads getFormat instead.
		if (onChange != null)
		{
			onChange.accept(getFormat());
		}
	}
}

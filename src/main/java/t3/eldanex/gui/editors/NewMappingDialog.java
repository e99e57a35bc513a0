/*
 * A modal options dialog whose choices are copied into fields when OK is pressed, so callers read
 * them through the getters after open returns, when the widgets are gone. The mapping option
 * controls are enabled only while the first box is checked. The sample count is enabled only while
 * reading samples is checked and the source is connected. Before OK, all getters return false,
 * null or 0.
 */
package t3.eldanex.gui.editors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import t3.utils.sqlexport.mongomappings.MappingOptions;

/**
 * "New mapping" of a migration unit: how documents become tables, whether sample documents are
 * read again first (and how many), and how many documents the export takes.
 */
class NewMappingDialog extends Dialog
{
	/**
	 * Fixed at construction; when false, reading samples can't be chosen and isAnalyzeData stays
	 * false.
	 */
	private final boolean connected;
	private Button applyOptionsButton;
	private Button flattenButton;
	private Button arraysButton;
	private Spinner lengthSpinner;
	private Button analyzeButton;
	private Spinner sampleSpinner;
	private Spinner maxSpinner;
	private boolean applyOptions;
	private MappingOptions mappingOptions;
	private boolean analyzeData;
	private int documentLimit;
	private int maxCount;

	/** @param connected whether the source is connected (sample documents can be read) */
	NewMappingDialog(Shell shell, boolean connected)
	{
		super(shell);
		this.connected = connected;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("New Mapping");
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		applyOptionsButton = check(area, "Use these options instead of the migration's defaults:", false);
		flattenButton = check(area, "Embedded documents become columns of the parent table", true);
		arraysButton = check(area, "Arrays become tables (otherwise JSON text columns)", true);
		new Label(area, SWT.NONE).setText("Length of text columns:");
		lengthSpinner = new Spinner(area, SWT.BORDER);
		// Spinner values are selection, minimum, maximum, digits, increment and page increment:
		// text length starts at 255 within 1 to 4000, moving by 1 or 50.
		lengthSpinner.setValues(255, 1, 4000, 0, 1, 50);
		applyOptionsButton.addListener(SWT.Selection, e -> updateEnabled());

		// Checked by default only when connected; without a connection the box is unchecked and
		// disabled.
		analyzeButton = check(area, "Read sample documents again", connected);
		analyzeButton.setEnabled(connected);
		new Label(area, SWT.NONE).setText("Sample documents:");
		sampleSpinner = new Spinner(area, SWT.BORDER);
		sampleSpinner.setValues(50, 1, 100000, 0, 1, 50);
		analyzeButton.addListener(SWT.Selection, e -> updateEnabled());

		new Label(area, SWT.NONE).setText("Documents to export (0 for all):");
		maxSpinner = new Spinner(area, SWT.BORDER);
		// Starts at 0, meaning all documents, and allows any non-negative int.
		maxSpinner.setValues(0, 0, Integer.MAX_VALUE, 0, 1, 100);
		// Sets the initial enabled states; it reads every control, so it must come after all of
		// them exist.
		updateEnabled();
		return area;
	}

	private static Button check(Composite parent, String text, boolean selected)
	{
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setSelection(selected);
		// Spans both grid columns, so each check box takes a full row while labels and spinners
		// share one.
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return button;
	}

	private void updateEnabled()
	{
		boolean own = applyOptionsButton.getSelection();
		flattenButton.setEnabled(own);
		arraysButton.setEnabled(own);
		lengthSpinner.setEnabled(own);
		sampleSpinner.setEnabled(connected && analyzeButton.getSelection());
	}

	@Override
	protected void okPressed()
	{
		// Read before super.okPressed, which closes the dialog and disposes the widgets.
		applyOptions = applyOptionsButton.getSelection();
		// Built from the controls even when the box is unchecked; isApplyOptions tells whether to
		// use it.
		mappingOptions = new MappingOptions(flattenButton.getSelection(), arraysButton.getSelection(), lengthSpinner.getSelection());
		analyzeData = connected && analyzeButton.getSelection();
		// Taken as shown even when samples aren't read, e.g. 50 by default.
		documentLimit = sampleSpinner.getSelection();
		maxCount = maxSpinner.getSelection();
		super.okPressed();
	}

	/** Whether the dialog's options replace the migration's defaults. */
	boolean isApplyOptions()
	{
		return applyOptions;
	}

	MappingOptions getMappingOptions()
	{
		return mappingOptions;
	}

	boolean isAnalyzeData()
	{
		return analyzeData;
	}

	/** How many sample documents are read. */
	int getDocumentLimit()
	{
		return documentLimit;
	}

	/** At most how many documents are exported; 0 for all. */
	int getMaxCount()
	{
		return maxCount;
	}
}

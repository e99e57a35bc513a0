/*
 * Builds one unit's page: a bar with a state label and three push buttons above the mapping
 * composite, which takes the rest of the space. The page registers itself in the context's
 * columnEditors under its unit and unregisters on disposal, so the context's reload and
 * refreshColumns reach only live pages. Preview wraps the composite's two refresh calls for the
 * button listeners, and run starts the composite's export.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.sqlexport.ConstraintHolder;

/**
 * The page of one collection of a migration to SQL: its mapping editor with the preview, and
 * buttons to refresh the preview, read the sample documents again and run the export.
 */
class ColumnEditor extends Composite implements RunPanel
{
	/** The preview of the page's mapping. */
	static final class Preview
	{
		private final MigrationMappingComposite composite;

		Preview(MigrationMappingComposite composite)
		{
			this.composite = composite;
		}

		/** Composes the sample documents again with the current mapping. */
		void refresh()
		{
			composite.refreshMappingTree();
		}

		/** Reads the sample documents again and rebuilds the mapping from them. */
		void refreshSnapshot()
		{
			composite.refreshAll(true);
		}
	}

	final EditorContext context;
	final ConstraintHolder unit;
	final MigrationMappingComposite composite;
	final Preview preview;
	private final Label stateLabel;

	ColumnEditor(Composite parent, EditorContext context, ConstraintHolder unit)
	{
		super(parent, SWT.NONE);
		this.context = context;
		this.unit = unit;
		setLayout(new GridLayout(1, false));
		Composite bar = new Composite(this, SWT.NONE);
		// Four columns hold the label and the three buttons in one row; only the label grabs the
		// spare width.
		bar.setLayout(new GridLayout(4, false));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		stateLabel = new Label(bar, SWT.NONE);
		stateLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Created after the bar, so the one-column layout puts it below the bar, filling both
		// directions.
		composite = new MigrationMappingComposite(this, unit, context);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		preview = new Preview(composite);
		button(bar, "Refresh preview").addSelectionListener(new PreviewUpdateListener(this));
		button(bar, "Reload samples").addSelectionListener(new PreviewRefreshListener(this));
		button(bar, "Run export").addSelectionListener(new RunSelectionListener(this));
		// A second page for the same unit replaces the first one in the map.
		context.columnEditors.put(unit, this);
		// The two-argument remove drops the entry only while it still maps to this page, so
		// disposing a replaced page keeps the newer one registered.
		addDisposeListener(e -> context.columnEditors.remove(unit, this));
		// Built with false here, while Reload samples passes true through refreshSnapshot.
		composite.refreshAll(false);
		refreshState();
	}

	private static Button button(Composite parent, String text)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return button;
	}

	/** Shows the unit's source and where it goes, and the mapping tree, again. */
	void refreshState()
	{
		// The context may call this after the page is closed; setting text on a disposed label
		// throws.
		if (isDisposed())
		{
			return;
		}
		// For a unit named orders: a server export with no name chosen reads "orders to database
		// (not selected)", a file export "orders to file orders.sql".
		String target = unit.getSettings().isExportToServer()
			? "database " + (unit.getTargetDatabaseName() == null ? "(not selected)" : unit.getTargetDatabaseName())
			: "file " + unit.getTargetFileName();
		stateLabel.setText(unit.getName() + " to " + target);
		composite.refreshMappingTree();
		layout(true, true);
	}

	@Override
	public void run()
	{
		composite.runExport();
	}

	/** Closes the page's tab. */
	void close()
	{
		// Only a CTabFolder parent has a tab item showing this page; every item whose control is
		// this page is disposed.
		if (getParent() instanceof CTabFolder folder)
		{
			for (CTabItem item : folder.getItems())
			{
				if (item.getControl() == this)
				{
					item.dispose();
				}
			}
		}
		// Disposing also runs the dispose listener, removing the page from the context's map.
		dispose();
	}
}

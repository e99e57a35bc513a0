/*
 * Shows, as a table, the rows that the sample records give for one SQL table at a time. The table
 * list comes from the composer when one is set, else from the records; refresh rebuilds the combo,
 * the columns and the rows and keeps the chosen table by name. setRecords and setComposer only
 * store their values, so refresh must follow them, while highlight changes the shared view state
 * and repaints.
 */
package t3.eldanex.gui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;

import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlComposer;
import t3.utils.sqlexport.model.SqlRecordSet;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.sqlexport.table.Row;

/**
 * The "SQL Table Preview" page: the rows the sample documents give in one of the mapping's
 * tables (chosen in the combo), key columns in colour and the selected mapping's column
 * highlighted.
 */
class MenuState extends Composite
{
	private final Combo tableCombo;
	private final Label countLabel;
	private final TableViewer viewer;
	/**
	 * One instance is shared by every column's styler, so setting selectedColumn here changes how
	 * all columns paint.
	 */
	private final ColumnViewState viewState = new ColumnViewState();
	/**
	 * System colours belong to the display and are not disposed here.
	 */
	private final Color keyColor;
	private final Color foreignKeyColor;
	private final Color highlightColor;
	private SqlRecordSet records = SqlRecordSet.empty();
	private SqlComposer composer;
	private List<SqlTable> tables = new ArrayList<>();
	/**
	 * Remembered by name so that the choice survives a refresh that rebuilds the table list.
	 */
	private String selectedTable;

	MenuState(Composite parent, int style)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(3, false));
		new Label(this, SWT.NONE).setText("Table:");
		tableCombo = new Combo(this, SWT.READ_ONLY);
		tableCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tableCombo.addListener(SWT.Selection, e -> {
			int index = tableCombo.getSelectionIndex();
			selectedTable = index < 0 ? null : tables.get(index).getName();
			refresh();
		});
		countLabel = new Label(this, SWT.NONE);
		countLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | style);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		keyColor = getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE);
		foreignKeyColor = getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
		highlightColor = getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
	}

	void setRecords(SqlRecordSet records)
	{
		this.records = records == null ? SqlRecordSet.empty() : records;
	}

	/** The composer of the mapping shown; its tables are offered even when they have no rows. */
	void setComposer(SqlComposer composer)
	{
		this.composer = composer;
	}

	/** Shows the table and highlights the column (null for none). */
	void highlight(SqlTable table, SqlColumn column)
	{
		viewState.selectedColumn = column;
		// A different table needs a full rebuild; otherwise a plain viewer refresh repaints the
		// cells with the new highlight.
		if (table != null && !table.getName().equals(selectedTable))
		{
			selectedTable = table.getName();
			refresh();
		}
		else
		{
			viewer.refresh();
		}
	}

	/** Builds the page again from the records and the composer's tables. */
	void refresh()
	{
		if (isDisposed())
		{
			return;
		}
		tables = composer == null ? new ArrayList<>(records.getTables()) : composer.getTables();
		tableCombo.removeAll();
		// Defaults to the first table, and a table with the remembered name replaces it: tables a,
		// b with selectedTable b give index 1, and if b is gone, index 0.
		int selection = tables.isEmpty() ? -1 : 0;
		for (int i = 0; i < tables.size(); i++)
		{
			tableCombo.add(tables.get(i).getName());
			if (tables.get(i).getName().equals(selectedTable))
			{
				selection = i;
			}
		}
		// Old columns are disposed before new ones are added, because the column set depends on
		// the table shown.
		for (TableColumn column : viewer.getTable().getColumns())
		{
			column.dispose();
		}
		// With no tables at all, the choice and the rows are cleared and the label says so.
		if (selection < 0)
		{
			selectedTable = null;
			countLabel.setText("No table is mapped");
			viewer.setInput(new Object[0]);
			layout(true, true);
			return;
		}
		tableCombo.select(selection);
		SqlTable table = tables.get(selection);
		selectedTable = table.getName();
		SqlTable withRows = records.findTable(table.getName());
		List<Row> rows = withRows == null ? List.of() : records.getRows(withRows);
		// A table present in the records uses its own columns; one the composer knows but that has
		// no rows uses the composer's columns, so its headers still show.
		List<SqlColumn> columns = withRows == null ? table.getColumns() : withRows.getColumns();
		for (SqlColumn column : columns)
		{
			TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
			viewerColumn.getColumn().setText(column.getName());
			viewerColumn.getColumn().setWidth(120);
			// The tooltip is the type description, followed by " from " and the source path when
			// there is one.
			viewerColumn.getColumn().setToolTipText(column.getType().getDescription()
				+ (column.getSourcePath() == null ? "" : " from " + column.getSourcePath()));
			viewerColumn.setLabelProvider(new ColumnLabelStyler(viewState, column, keyColor, foreignKeyColor, highlightColor));
		}
		viewer.setInput(rows.toArray());
		countLabel.setText(rows.size() + " row(s) from the sample documents");
		layout(true, true);
	}
}

/*
 * Renders the mapping's SQL preview into a read-only, monospaced StyledText and highlights parts
 * of it. Callers set the documents, options and table mapping, then call refresh, which rebuilds
 * the whole text from statements(). That text holds one CREATE TABLE per table of the mapping's
 * composer, then INSERT rows composed from the sample documents in one record session. highlight
 * searches the rendered text for the formatter's quoted names, so it finds anything only after a
 * refresh with the same mapping and formatter.
 */
package t3.eldanex.gui.editors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldNode;
import t3.utils.sqlexport.SqlFormatter;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlRecordSet;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.sqlexport.table.Row;

/**
 * The "SQL Statement Preview" page: the CREATE TABLE and INSERT statements the mapping gives for
 * the sample documents, in the mapping's dialect. In detailed mode each table is preceded by the
 * document fields its columns come from. The selected mapping's table (and column) is highlighted.
 */
class TreeExpandListener extends Composite
{
	private final StyledText text;
	/**
	 * Starts empty, and setDocuments turns null into the empty list, so statements() can iterate
	 * without a null check.
	 */
	private List documents = Collections.emptyList();
	private TableMapping tableMapping;
	private boolean detailed;
	/**
	 * Passed unchanged to each preview SqlRecordSession; it stays null until setOptions is called.
	 */
	private Map options;

	TreeExpandListener(Composite parent, int style)
	{
		super(parent, style);
		setLayout(new FillLayout());
		text = new StyledText(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		text.setFont(JFaceResources.getTextFont());
	}

	/** @param detailed show the source fields of the columns */
	void setOptions(boolean detailed, Map options)
	{
		this.detailed = detailed;
		this.options = options;
	}

	void setDocuments(List documents)
	{
		this.documents = documents == null ? Collections.emptyList() : documents;
	}

	void setTableMapping(TableMapping tableMapping)
	{
		this.tableMapping = tableMapping;
	}

	/** Writes the statements again; without reset the view stays where it was scrolled to. */
	void refresh(boolean reset)
	{
		if (isDisposed())
		{
			return;
		}
		// Read before setText, which replaces all content, so the old scroll position can be
		// restored afterwards.
		int top = text.getTopIndex();
		text.setText(tableMapping == null ? "-- no mapping" : statements());
		if (!reset)
		{
			text.setTopIndex(Math.min(top, Math.max(0, text.getLineCount() - 1)));
		}
	}

	private String statements()
	{
		SqlFormatter formatter = tableMapping.getTypeMapper().getFormatter();
		StringBuilder script = new StringBuilder();
		List<SqlTable> tables = tableMapping.getComposer().getTables();
		for (SqlTable table : tables)
		{
			if (detailed)
			{
				script.append("-- ").append(table.getName()).append(":\n");
				for (SqlColumn column : table.getColumns())
				{
					script.append("--   ").append(column.getName()).append(" <- ")
						.append(column.getSourcePath() == null ? "(generated)" : column.getSourcePath()).append('\n');
				}
			}
			// Table options come from the mapping, not from the options map, which only feeds the
			// record session.
			script.append(formatter.createTable(table, tableMapping.getOptions()).toSqlString()).append("\n\n");
		}
		SqlRecordSession session = new SqlRecordSession("Statement Preview", options);
		// The session is begun before any compose call and closed after the last document.
		tableMapping.begin(session);
		SqlRecordSet records = SqlRecordSet.empty();
		for (Object document : documents)
		{
			// Each element is cast to FieldNode. Records accumulate by merge, so the INSERTs
			// follow the table and row order the merged record set gives.
			records = records.merge(tableMapping.compose(session, (FieldNode) document));
		}
		session.close();
		List<SqlTable> ordered = new ArrayList<>(records.getTables());
		for (SqlTable table : ordered)
		{
			for (Row row : records.getRows(table))
			{
				script.append(formatter.insert(table, row).toSqlString()).append('\n');
			}
		}
		return script.toString();
	}

	/** Highlights the CREATE TABLE of the table, and the column's line in it. */
	void highlight(SqlTable table, SqlColumn column)
	{
		if (isDisposed() || tableMapping == null || table == null)
		{
			return;
		}
		// Clears the previous highlight first, so at most one range is styled at a time.
		text.setStyleRanges(new StyleRange[0]);
		SqlFormatter formatter = tableMapping.getTypeMapper().getFormatter();
		String content = text.getText();
		// Matches the header exactly as the formatter quotes the name, followed by " ("; if the
		// text was written another way, nothing is highlighted.
		int start = content.indexOf("CREATE TABLE " + formatter.quote(table.getName()) + " (");
		if (start < 0)
		{
			return;
		}
		// The block ends at the first newline followed by ")" after the header. Adding 2 includes
		// that ")" in the range; with no such line, the rest of the text is taken.
		int end = content.indexOf("\n)", start);
		end = end < 0 ? content.length() : end + 2;
		int from = start;
		int length = end - start;
		if (column != null)
		{
			// A column line is expected to start with two spaces and the quoted name followed by a
			// space. Only a hit inside the table's block counts; otherwise the whole block stays
			// highlighted.
			int line = content.indexOf("\n  " + formatter.quote(column.getName()) + " ", start);
			if (line >= 0 && line < end)
			{
				// Skips the newline so the range starts at the indent. For example, a match at 200
				// with the next newline at 231 gives from 201 and length 30.
				from = line + 1;
				int lineEnd = content.indexOf('\n', from);
				length = (lineEnd < 0 ? content.length() : lineEnd) - from;
			}
		}
		StyleRange range = new StyleRange(from, length, null, getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		range.fontStyle = SWT.BOLD;
		text.setStyleRange(range);
		// Scrolls so the CREATE TABLE line sits one line below the top, or at the top when it is
		// the first line.
		text.setTopIndex(Math.max(0, text.getLineAtOffset(start) - 1));
	}
}

/*
 * Consumer of a statistics map: accept moves to the SWT UI thread with asyncExec, copies each
 * key/value pair into a new StatisticsGrid as a row without a unit, and passes the built grid to
 * the stored consumer.
 */
package schema.explorer.view;

import java.util.function.Consumer;

import t3.schema.model.SchemaValue;
import t3.utils.swt.SwtUtils;

/**
 * Receives the statistics of one schema value, computed in the background, and passes them to the panel's
 * consumer on the UI thread.
 */
class CopyMode implements Consumer<Object>
{
	final SchemaExplorerPanel panel;
	final Consumer consumer;
	final SchemaValue field;

	CopyMode(SchemaExplorerPanel panel, Consumer consumer, SchemaValue field)
	{
		this.panel = panel;
		this.consumer = consumer;
		this.field = field;
	}

	@Override
	public void accept(Object statistics)
	{
		// The rows computed in the background become a statistics grid on the UI thread.
		SwtUtils.asyncExec(() -> {
			final StatisticsGrid grid = new StatisticsGrid();
			((java.util.Map<String, String>) statistics).forEach((key, value) -> grid.addRow(key, value, null));
			consumer.accept(grid.build());
		});
	}
}

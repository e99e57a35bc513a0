/*
 * An export listener that ignores the unit, status and error it is given and passes completion or
 * failure on to the mapping editor, posted to the UI thread with asyncExec.
 */
package t3.eldanex.gui.editors;

import org.eclipse.swt.widgets.Display;

import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.ExportListener;

/**
 * Tells the mapping editor on the UI thread that its monitored export finished or failed.
 */
class ParentPanel2 implements ExportListener
{
	final MigrationMappingComposite owner;

	ParentPanel2(MigrationMappingComposite owner)
	{
		this.owner = owner;
	}

	@Override
	public void onCompleted(ConstraintHolder unit, String status)
	{
		run(owner::onExportDone);
	}

	@Override
	public void onFailed(ConstraintHolder unit, Throwable error)
	{
		run(owner::onExportFailed);
	}

	private void run(Runnable action)
	{
		Display display = Display.getDefault();
		display.asyncExec(() -> {
			// Checked when the posted task runs, since the editor may have been disposed after the
			// export reported.
			if (!owner.isDisposed())
			{
				action.run();
			}
		});
	}
}

/*
 * Listens for a constraint holder's export to finish or fail. In both cases it reports completion
 * to the BusinessLogic singleton. It then posts a runnable to the display thread that refreshes
 * the holder's column editor, if the controller's columnEditors map still has one. A disposed
 * editor is skipped.
 */
package t3.eldanex.gui.editors;

import t3.utils.core.logic.BusinessLogic;
import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.ExportListener;
import t3.utils.swt.SwtUtils;

class ExportCallback implements ExportListener
{
	final EditorContext controller;

	ExportCallback(EditorContext controller)
	{
		this.controller = controller;
	}

	@Override
	public void onCompleted(ConstraintHolder actionMap, String status)
	{
		// mark completed
		BusinessLogic.getInstance().notifyCompleted(controller.config.getId());

		// Widget work is posted to the display thread, since SWT widgets may only be touched
		// there.
		SwtUtils.runOnDisplay(() -> {
			// refresh the column editor, if still open
			if (controller.columnEditors.containsKey(actionMap)) {
				ColumnEditor columnEditor = (ColumnEditor) controller.columnEditors.get(actionMap);
				// The editor may be closed between the report and this runnable running, and
				// refreshing a disposed widget would fail.
				if (columnEditor.isDisposed()) return;  // closed in-between
				columnEditor.refreshState();
			}
		});
	}

	@Override
	public void onFailed(ConstraintHolder actionMap, Throwable error)
	{
		// On failure the id comes from the holder's own config, whereas on success it comes from
		// the controller's config.
		BusinessLogic.getInstance().notifyCompleted(actionMap.getConfig().getId());

		SwtUtils.runOnDisplay(() -> {
			// refresh the column editor, if still open
			if (controller.columnEditors.containsKey(actionMap)) {
				ColumnEditor columnEditor = (ColumnEditor) controller.columnEditors.get(actionMap);
				if (columnEditor.isDisposed()) return;  // closed in-between
				columnEditor.refreshState();
			}
		});
	}
}

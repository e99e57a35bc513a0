/*
 * Handles the link inside the email-not-verified warning built by RefreshResourcesListener. It
 * closes that dialog through the shared reference, then opens an import dialog with the
 * resource-pane labels.
 */
package t3.eldanex.gui.sidebar;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.common.licensing.importdialog.ImportDialogs;
import app.eldanex.gui.AppWindow;

class RefreshDialogLinkListener extends SelectionAdapter {

	/**
	 * RefreshResourcesListener fills this reference after it builds the dialog and before it opens
	 * it, so get() already holds the dialog by the time the link can be clicked.
	 */
	final AtomicReference dialogRef;
	final RefreshResourcesListener owner;

	RefreshDialogLinkListener(RefreshResourcesListener refreshResourcesListener,
			AtomicReference atomicReference) {
		this.owner = refreshResourcesListener;
		this.dialogRef = atomicReference;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		((Dialog) dialogRef.get()).close();
		// The import dialog opens only after the warning has been closed.
		ImportDialogs.openDialog(AppWindow.getShell(), "Refresh My Resources pane",
				"refresh My Resources pane", "Resource pane");
	}
}

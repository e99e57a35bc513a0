/*
 * Handles an add click for the replica set member list: it opens a host editor seeded with the
 * selected member or a blank Server, then hands the result to the dialog, which decides whether
 * the server is new.
 */
package app.utils.connman;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.hosts.Server;

/**
 * The "Add..." button of the replica set member list: asks for a host (pre-filled from the selected member) and
 * adds it unless it is listed already.
 */
class ShellOwnership extends SelectionAdapter
{
	final ConnectionDialog dialog;

	ShellOwnership(ConnectionDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		HostEditorDialog hostEditor = new HostEditorDialog(dialog.getShell());
		hostEditor.setShellText("Add New Member");
		IStructuredSelection selection = dialog.replicaSetMembersViewer.getStructuredSelection();
		// The selected member is only the editor's starting value; the cast requires the viewer to
		// hold nothing but Server elements.
		hostEditor.setServer(selection.isEmpty() ? new Server() : (Server) selection.getFirstElement());
		// Cancelling the editor, or an editor that returns no server, leaves the list unchanged.
		if (Window.OK != hostEditor.open())
			return;
		Server member = hostEditor.getServer();
		if (member == null)
			return;
		// addMember returns false for a server that is already listed; in that case the user is
		// informed, and the viewer is neither refreshed nor reselected.
		if (dialog.addMember(member))
		{
			dialog.replicaSetMembersViewer.refresh();
			dialog.replicaSetMembersViewer.setSelection(new StructuredSelection(member));
		}
		else
		{
			MessageDialog.openInformation(dialog.getShell(), "Add Member",
				String.format("The server '%s' is in your list already.", member));
		}
	}
}

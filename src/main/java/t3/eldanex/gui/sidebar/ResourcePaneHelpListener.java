package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.explorer.tree.sharing.AccessDialog;

/**
 * The My Resources pane's "Add a new shared folder" button: starts creating a shared folder (the share
 * folder wizard). The selection event is ignored.
 */
class ResourcePaneHelpListener extends SelectionAdapter {

	final ResourcesPane owner;

	ResourcePaneHelpListener(ResourcesPane resourcesPane) {
		this.owner = resourcesPane;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		new AccessDialog().showFor("Resource pane");
	}
}

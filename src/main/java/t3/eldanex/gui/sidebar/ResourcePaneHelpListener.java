package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.elderex.access.ui.HelpLauncher;

/**
 * Toolbar handler that opens the "Resource pane" help topic. The selection event is ignored.
 */
class ResourcePaneHelpListener extends SelectionAdapter {

	final ResourcesPane owner;

	ResourcePaneHelpListener(ResourcesPane resourcesPane) {
		this.owner = resourcesPane;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		new HelpLauncher().showHelp("Resource pane");
	}
}

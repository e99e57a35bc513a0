package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Test connectivity" button of the proxy settings panel.
 */
class DocumentsViewHost extends SelectionAdapter
{
	final ProxySettingsPanel panel;

	DocumentsViewHost(ProxySettingsPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		panel.testConnectivity();
	}
}

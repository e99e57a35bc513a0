/*
 * Handler for the details button on the proxy panel. It writes the form's current values into a
 * copy of the application settings and passes that object to showDetails, so the details reflect
 * input that has not been saved.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.settings.AppSettings;

/**
 * The "View Details" button of the proxy panel's error bar: shows the last connectivity error together with the
 * proxy settings as currently entered in the form.
 */
class ResultsPanel extends SelectionAdapter
{
	final ProxySettingsPanel panel;

	ResultsPanel(ProxySettingsPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The form is applied to the object that copy() returns, not to the instance that
		// getInstance() returns.
		AppSettings settings = AppSettings.getInstance().copy();
		// Invalid input still shows the details; the form values that could be applied are in the copy.
		panel.applySettings(settings);
		panel.showDetails(settings);
	}
}

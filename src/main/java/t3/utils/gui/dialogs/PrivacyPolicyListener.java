/*
 * A selection listener that opens the privacy policy page with the platform's default program each
 * time its widget is selected.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

class PrivacyPolicyListener extends SelectionAdapter {
	final PrivacyLinkHost host;

	PrivacyPolicyListener(PrivacyLinkHost host) {
		this.host = host;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		Program.launch("http://quillware.example/privacy-policy");
	}
}

/*
 * When the watched control gains focus, brings the page's shell to the front, with the main
 * application window passed as parent and the shell as child.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.WindowHelper;

class ShellFocusListener extends FocusAdapter {
	ShellFocusListener(JsonImportTab2 page) {
		this.page = page;
	}

	@Override
	public void focusGained(FocusEvent e) {
		WindowHelper.bringToFront(
				AppWindow.getInstance(), // parent
				page.getShell() // child
		);
	}

	final JsonImportTab2 page;
}

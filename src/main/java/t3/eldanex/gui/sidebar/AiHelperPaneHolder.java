/*
 * Owns the AiHelperPane and forwards show and hide requests to the sidebar host. createPane builds
 * the pane only while the window is idle and the splitter is alive. showPane and togglePane refuse
 * under the same conditions, and showPane also needs an existing pane. The pane counts as open
 * only when it is undisposed and the host reports the helper shown.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import t3.utils.swt.SwtUtils;

/**
 * Manages the ChatGPT helper pane in the main window.
 */
public class AiHelperPaneHolder {

	private final SidebarComposite host;
	private final AppWindow appWindow;
	private final Composite parent;
	private AiHelperPane pane;

	public AiHelperPaneHolder(SidebarComposite host, AppWindow appWindow, Composite parent) {
		this.host = host;
		this.appWindow = appWindow;
		this.parent = parent;
	}

	public void init() {
		createPane();
	}

	public void createPane() {
		// If this guard fails, pane stays null and later showPane calls do nothing until
		// createPane succeeds.
		if (!appWindow.isIdle() || host.getSplitter().isDisposed()) {
			return;
		}

		pane = new AiHelperPane(parent, SWT.NONE, appWindow);
		// Both flags are true, so the splitter and all its descendants are laid out again and the
		// new pane gets a size.
		host.getSplitter().layout(true, true);
	}

	public void showPane() {
		if (!appWindow.isIdle() || SwtUtils.isNullOrDisposed(host.getSplitter())) {
			return;
		}

		if (pane == null) {
			return;
		}

		host.showAiHelperDocked();
	}

	public void hidePane() {
		// hidePane has no idle or splitter check, unlike showPane and togglePane.
		host.showMainSection();
	}

	public void togglePane() {
		if (!appWindow.isIdle() || SwtUtils.isNullOrDisposed(host.getSplitter())) {
			return;
		}

		if (isPaneOpen()) {
			hidePane();
		} else {
			showPane();
		}
	}

	public AiHelperPane getPane() {
		return pane;
	}

	public boolean isPaneOpen() {
		return !SwtUtils.isNullOrDisposed(pane) && host.isAiHelperShown();
	}
}

/*
 * Moves a given composite out of its parent into a separate top-level shell and back again.
 * openWindow reparents the content into a new shell placed near the mouse cursor. Closing that
 * shell is vetoed and turned into dockBack, which returns the content to its original parent
 * before disposing the shell. The two callbacks run after opening and after docking.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.chatGPT.AiSettings;
import app.utils.AppRuntime;
import t3.utils.settings.Preferences;
import t3.utils.settings.WindowState;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class UndockedWindow {
	
	private final Composite parentComposite;
	Shell undockedShell;
	private final Composite contentComposite;
	private final Runnable onOpenCallback;
	private final Runnable onDockCallback;
	private String tabTitle;
	/**
	 * The window's state is stored under the fixed key "AI_Helper_UnDocked_Window".
	 */
	final WindowState windowState = Preferences.getInstance().getWindowState("AI_Helper_UnDocked_Window");
	
	public UndockedWindow(Composite composite, String tabTitle, Runnable onOpenCallback, Runnable onDockCallback) {
		this.contentComposite = composite;
		this.parentComposite = composite.getParent();
		this.tabTitle = tabTitle;
		this.onOpenCallback = onOpenCallback;
		this.onDockCallback = onDockCallback;
	}
	
	public void setTabTitle(String title) {
		this.tabTitle = title;
		if ( !SwtUtils.isDisposed(this.undockedShell) ) {
			this.undockedShell.setText(title);
		}
	}
	
	/**
	 * Returns without effect when there is no display, when a shell is already open, or when the
	 * content or its original parent is disposed. Minimum size is 500 wide and as tall as the root
	 * shell.
	 */
	public void openWindow(Display display) {
		if ( display == null ) {
			return;
		}
		if ( !SwtUtils.isDisposed(this.undockedShell) ) {
			return;
		}
		if ( SwtUtils.isDisposed(this.contentComposite) || SwtUtils.isDisposed(this.parentComposite) ) {
			return;
		}
	
		this.undockedShell = new Shell(display,SWT.SHELL_TRIM | SWT.MAX | SWT.RESIZE);
		this.undockedShell.setText(this.tabTitle);
		this.undockedShell.setLayout(GridLayoutBuilder.swtDefaults().build());
		this.undockedShell.setMinimumSize(500,SwtUtils.getRootShell(this.contentComposite.getShell()).getSize().y);
		
		this.positionWindow(display);
		
		this.undockedShell.addListener(SWT.Close,event -> {
			// Vetoing the close keeps SWT from disposing the shell together with the content;
			// dockBack moves the content out first.
			event.doit = false;
			this.dockBack();
		});
	
		this.undockedShell.addControlListener(new ResizeListener(this));
	
		this.contentComposite.setParent(this.undockedShell);
		this.undockedShell.layout();
		this.applyWindowIcon();
		this.undockedShell.open();
		this.onOpenCallback.run();
	}
	
	/**
	 * Reparenting must happen before disposeWindow, since disposing a shell disposes its children.
	 */
	public void dockBack() {
		if ( this.parentComposite == null || SwtUtils.isDisposed(this.contentComposite) ) {
			return;
		}
		if ( !SwtUtils.isDisposed(this.undockedShell) ) {
			this.contentComposite.setParent(this.parentComposite);
			this.parentComposite.layout();
			this.onDockCallback.run();
			this.disposeWindow();
		}
	}
	
	/**
	 * Opens 20 pixels below-right of the cursor, pulled back to fit the monitor's right and bottom
	 * edges. Example: cursor x 1800, width 400, monitor 0 to 1920 gives 1820, then 1520.
	 */
	public void positionWindow(Display display) {
		int[] dims = AiSettings.loadWindowSize(this.windowState,400,600);
		int width = dims[0];
		int height = dims[1];
		this.undockedShell.setSize(width,height);
		
		Point cursor = display.getCursorLocation();
		Rectangle monitor = AiSettings.getMonitorBounds(display,cursor);
		int offset = 20;
		int x = cursor.x + offset;
		int y = cursor.y + offset;
		if ( x + width > monitor.x + monitor.width ) {
			x = monitor.x + monitor.width - width;
		}
		if ( y + height > monitor.y + monitor.height ) {
			y = monitor.y + monitor.height - height;
		}
		this.undockedShell.setLocation(x,y);
	}
	
	public void disposeWindow() {
		if ( !SwtUtils.isDisposed(this.undockedShell) ) {
			this.undockedShell.dispose();
			this.undockedShell = null;
		}
	}
	
	public boolean activateWindow() {
		if ( !SwtUtils.isDisposed(this.undockedShell) ) {
			Logger.trace("Activating undocked AI Helper window");
			SwtUtils.activate(this.undockedShell);
			return true;
		}
		return false;
	}
	
	/**
	 * Only the first application icon is used; with none, the shell keeps its default.
	 */
	public void applyWindowIcon() {                              
		List<Image> imageList = new ArrayList<>();
		AppRuntime.addAppIcons(imageList);
		if ( CollectionUtils.isNotEmpty(imageList) ) {
			this.undockedShell.setImage((Image)imageList.get(0));
		}
	}
	
	protected void assignShell(Shell shell) {
		this.undockedShell = shell;
	}
	
}

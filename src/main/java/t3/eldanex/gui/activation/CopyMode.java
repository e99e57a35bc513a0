/*
 * Each timer tick hands a task to the UI thread, which re-checks the page's control and visibility
 * there, since the page may have been left or disposed between the tick and the task running.
 */
package t3.eldanex.gui.activation;

import java.util.TimerTask;

import org.eclipse.swt.widgets.Control;

import t3.utils.swt.SwtUtils;

/**
 * Fires the browser login page's next refresh from its timer thread; the refresh itself runs on the UI thread and
 * only while the page is still shown.
 */
class CopyMode extends TimerTask
{
	final BrowserLoginPage page;

	CopyMode(BrowserLoginPage page)
	{
		this.page = page;
	}

	@Override
	public void run()
	{
		SwtUtils.runAsync(() ->
		{
			Control control = page.getControl();
			if (control != null && !control.isDisposed() && page.isCurrentPage())
				page.refresh();
		});
	}
}

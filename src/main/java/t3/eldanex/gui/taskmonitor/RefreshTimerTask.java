/*
 * Timer task that queues the view's refresh on the SWT display thread through asyncExec instead of
 * running it on the timer thread.
 */
package t3.eldanex.gui.taskmonitor;

import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;

class RefreshTimerTask extends TimerTask {
	final TaskMonitorView view;

	RefreshTimerTask(TaskMonitorView view) {
		super();
		this.view = view;
	}

	@Override
	public void run() {
		Display.getDefault().asyncExec(view::refresh);
	}
}

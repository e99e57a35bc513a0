/*
 * Timer task that calls refreshPanel on the refresher whenever it runs, on the timer's thread.
 */
package t3.eldanex.gui.intellishell;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {
	final PanelRefresher target;

	RefreshTimerTask(PanelRefresher refresher) {
		target = refresher;
	}

	@Override
	public void run() {
		target.refreshPanel();
	}
}

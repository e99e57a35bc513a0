/*
 * Cancels a ConnectTask when the widget this listener is attached to is disposed.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Cancels the running task when the widget is disposed.
 */
class DisposeCancelListener implements DisposeListener {

  final ConnectTask runningTask;
  final QueryProfilerTab owner;

  DisposeCancelListener(QueryProfilerTab owner, ConnectTask runningTask) {
    this.owner = owner;
    this.runningTask = runningTask;
  }

  @Override
  public void widgetDisposed(DisposeEvent event) {
    // A null task or one that is already done is left alone; only a task still running gets
    // cancel().
    if (runningTask != null && !runningTask.isDone()) {
      runningTask.cancel();
    }
  }
}

/*
 * Runs a manual update check on a separate named thread when the check button is selected, keeping
 * the button disabled until the check returns.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

import app.utils.NamedThread;
import app.utils.gui.AcceleratorWidget;
import t3.utils.online.updates.UpdateManager;

@SuppressWarnings("ClassCanBeRecord")
class UpdateCheckListener extends SelectionAdapter {
  final AcceleratorWidget checkButton;
  final MainMenu owner;

  UpdateCheckListener(
      final MainMenu owner,
      final AcceleratorWidget checkButton
  ) {
    this.owner = owner;
    this.checkButton = checkButton;
  }

  @Override
  public void widgetSelected(final SelectionEvent e) {
    checkButton.setEnabled(false);

    final AcceleratorWidget button = checkButton;
    new NamedThread(
        () -> {
          UpdateManager.getInstance().performManualUpdateCheck();
          // SWT widgets may only be touched on the UI thread, so re-enabling is posted there; the
          // disposal check covers a button destroyed while the check was running.
          Display.getDefault().asyncExec(
              () -> {
                if (!button.isDisposed()) {
                  button.setEnabled(true);
                }
              }
          );
        },
        "performManualUpdateCheck"
    ).start();
  }
}

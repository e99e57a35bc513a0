/*
 * Captures a shortcut into a TableEditorPage: every key press replaces the dialog's accelerator,
 * disables button 0 and shows the formatted shortcut when a key code is present; a key release
 * with a key code re-enables the button and calls shortcutCaptured.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

import t3.utils.keybinding.Accelerator;

class ShortcutKeyListener implements KeyListener {
   final TableEditorPage dialog;

   ShortcutKeyListener(TableEditorPage rb) {
      this.dialog = rb;
   }

   @Override
   public void keyPressed(KeyEvent e) {
      this.dialog.accelerator = Accelerator.fromEvent(e);
      this.dialog.getButton(0).setEnabled(false);
      // When hasKeyCode is false the text field keeps whatever it showed before this press.
      if(this.dialog.accelerator.hasKeyCode()) {
         this.dialog.shortcutText.setText(this.dialog.accelerator.format2());
      }

   }

   public void keyReleased(KeyEvent e) {
      // The OK button is only enabled once a complete shortcut has been entered
      if(this.dialog.accelerator != null && this.dialog.accelerator.hasKeyCode()) {
         this.dialog.getButton(0).setEnabled(true);
         this.dialog.shortcutCaptured();
      }

   }
}

/*
 * Dialog that records a key combination for the named action. ShortcutKeyListener receives the key
 * events from the read-only text field. It stores the result in accelerator and fills the field's
 * text. It enables OK through getButton and calls shortcutCaptured, which updates the hint.
 * Callers read getAccelerator after the dialog closes.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.keybinding.Accelerator;

/**
 * Captures a keyboard shortcut for an action of the keymap: the user presses the keys, the dialog
 * shows them, and OK becomes available once a full shortcut (with a key, not only modifiers) has
 * been pressed.
 */
public class TableEditorPage extends Dialog {
   /**
    * Used only in the prompt label text.
    */
   private final String actionName;
   /** The shortcut pressed last; null until a key is pressed. */
   Accelerator accelerator;
   /**
    * Read-only so that key presses only go to the key listener and never edit the text; the
    * listener writes the rendered shortcut into it.
    */
   Text shortcutText;
   private Label hintLabel;

   public TableEditorPage(Shell parent, String actionName) {
      super(parent);
      this.actionName = actionName;
   }

   @Override
   protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Keyboard Shortcut");
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      final Composite area = (Composite) super.createDialogArea(parent);
      area.setLayout(new GridLayout(1, false));

      final Label label = new Label(area, SWT.WRAP);
      label.setText("Press the keys for '" + actionName + "':");
      label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      shortcutText = new Text(area, SWT.BORDER | SWT.READ_ONLY | SWT.CENTER);
      final GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      // Fixed preferred width so that the field stays wide enough for long shortcuts before
      // anything is typed.
      textData.widthHint = 280;
      shortcutText.setLayoutData(textData);
      shortcutText.addKeyListener(new ShortcutKeyListener(this));
      // Keys such as Tab and Escape must reach the key listener instead of moving the focus.
      shortcutText.addTraverseListener(e -> e.doit = false);

      hintLabel = new Label(area, SWT.WRAP);
      hintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      return area;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      super.createButtonsForButtonBar(parent);
      // OK starts disabled; only the key listener enables it, so the dialog cannot be confirmed
      // with a null accelerator through this button.
      getButton(IDialogConstants.OK_ID).setEnabled(false);
   }

   @Override
   public void create() {
      super.create();
      // Focus is set after super.create, once the widgets exist, so the first key press goes
      // straight to the capture field.
      shortcutText.setFocus();
   }

   /**
    * Also used by the key listener of this package to enable OK once a shortcut was captured.
    */
   @Override
   protected org.eclipse.swt.widgets.Button getButton(int id) {
      return super.getButton(id);
   }

   /**
    * Called once a complete shortcut has been pressed and released.
    */
   void shortcutCaptured() {
      // Reads the field's text, so the key listener must write the shortcut into shortcutText
      // before it calls this.
      hintLabel.setText("Press OK to use " + shortcutText.getText() + ".");
      // The wrapping label may change height when its text is set, so its parent is laid out
      // again.
      hintLabel.getParent().layout(true, true);
   }

   /**
    * The captured shortcut; null when none was pressed.
    */
   public Accelerator getAccelerator() {
      return accelerator;
   }
}

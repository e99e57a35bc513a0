/*
 * Builds and opens a JFace MessageDialog from an Options object, which is made with options() and
 * filled by chained setters. Only open reads the options: the kind, the button labels, the default
 * button and whether the window can be resized.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.SwtUtils;

/**
 * Opens message boxes described by a small set of options (kind, buttons, resizable).
 */
public final class MessageBoxes {

	private MessageBoxes() {
	}

	public static Options options() {
		return new Options();
	}

	/** Opens the box and returns the index of the chosen button, or -1 when it was closed otherwise. */
	public static int open(Shell shell, String title, String message, Options options) {
		// A disposed parent shell gives -1 at once and no dialog is created.
		if (SwtUtils.isDisposed(shell)) {
			return -1;
		}
		MessageDialog dialog = new MessageDialog(shell, title, null, message, options.kind.toJFaceKind(),
				options.defaultIndex, options.buttons) {
			@Override
			protected boolean isResizable() {
				// Reads the options object when the dialog asks, so the box is resizable by
				// default.
				return options.resizable;
			}
		};
		int result = dialog.open();
		// Focus is handed back to the parent shell after the box closes, whichever button was
		// pressed.
		SwtUtils.restoreFocus(shell);
		return result;
	}

	/** Settings of a message box. */
	public static final class Options {
		/**
		 * Defaults: an information box with a single OK button. defaultIndex is 0, making OK the
		 * default button, and the window is resizable.
		 */
		private DialogKind kind = DialogKind.INFORMATION;
		private String[] buttons = { IDialogConstants.OK_LABEL };
		private int defaultIndex;
		private boolean resizable = true;

		public Options kind(DialogKind kind) {
			this.kind = kind;
			return this;
		}

		public Options buttons(String... buttons) {
			// The array is stored as given; its order becomes the order of the buttons and of the
			// returned indices.
			this.buttons = buttons;
			return this;
		}


		public Options resizable(boolean resizable) {
			this.resizable = resizable;
			return this;
		}
	}
}

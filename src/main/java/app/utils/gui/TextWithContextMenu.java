package app.utils.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.export.ClipboardAccess;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;

/**
 * Wraps an SWT Text and rebuilds its pop-up menu whenever a menu is requested. Cut, Copy and Paste
 * come first unless disabled, then the added items in insertion order.
 */
public class TextWithContextMenu {
	private Text textWidget;
	private Runnable onPaste;
	private Runnable onCopy;
	private Runnable onCut;
	private List<ContextMenuItem> items = new ArrayList<ContextMenuItem>();

	private MenuDetectListener menuDetectListener = null;
	private boolean contextMenuEnabled = true;

	public TextWithContextMenu(Composite parent, int style) {
		textWidget = new Text(parent, style);
		attachMenuDetectListener();
	}

	public Text getTextWidget() {
		return textWidget;
	}

	/**
	 * Returns the widget's text
	 */
	public String getText() {
		return textWidget.getText();
	}

	/**
	 * Paste contents from the clipboard
	 */
	public void paste() {
		// A null clipboard result inserts nothing and skips the onPaste callback.
		String clipboardContents = ClipboardAccess.getInstance().getTextContents();
		if (null != clipboardContents) {
			textWidget.insert(clipboardContents);
			if (null != onPaste) {
				onPaste.run();
			}
		}
	}

	/**
	 * Copy selected text into the clipboard
	 */
	public void copy() {
		// The callback runs after every copy call, whatever the selection.
		textWidget.copy();
		if (null != onCopy) {
			onCopy.run();
		}
	}

	/**
	 * Cut selected text into the clipboard
	 */
	public void cut() {
		textWidget.cut();
		if (null != onCut) {
			onCut.run();
		}
	}

	/**
	 * @param onPaste
	 *            Sets a callback for when new contents are pasted into the
	 *            text widget
	 */
	public void setOnPaste(Runnable onPaste) {
		this.onPaste = onPaste;
	}

	/**
	 * @param onCopy
	 *            Sets a callback for when the contents are copied
	 */
	public void setOnCopy(Runnable onCopy) {
		this.onCopy = onCopy;
	}

	/**
	 * @param onCut
	 *            Sets a callback for when the contents are cut
	 */
	public void setOnCut(Runnable onCut) {
		this.onCut = onCut;
	}

	private AcceleratorWidget createMenuItem(Menu menu, String text, Image img, Runnable callback) {
		AcceleratorWidget item = new AcceleratorWidget(menu, SWT.PUSH);
		item.setText(text);
		item.setImage(img);
		if (null != callback) {
			item.addSelectionListener(new RunnableSelectionAdapter(this, callback));
		}
		return item;
	}

	private Menu addEditMenuItems(Menu cm) {
		ShortcutTable st = new ShortcutTable();
		// The selection is read while the menu is built, so Cut and Copy reflect the selection at
		// that moment. Paste is always enabled.
		boolean textSelected = textWidget.getSelectionCount() > 0;

		AcceleratorWidget cut = createMenuItem(cm, "Cut", IconRegistry.getImage(IconKey.Cut), this::cut);
		cut.setEnabled(textSelected);
		ShortcutUtils.bindWidget(cut, ShortcutAction.CODE_EDITORS_CUT, st);
		AcceleratorWidget copy = createMenuItem(cm, "Copy", IconRegistry.getImage(IconKey.Copy),
				this::copy);
		copy.setEnabled(textSelected);
		ShortcutUtils.bindWidget(copy, ShortcutAction.CODE_EDITORS_COPY, st);
		ShortcutUtils.bindWidget(createMenuItem(cm, "Paste", IconRegistry.getImage(IconKey.Paste), this::paste),
				ShortcutAction.CODE_EDITORS_PASTE, st);

		return cm;
	}

	/**
	 * Adds a new item to the context menu
	 * 
	 * @param text
	 *            The item's text
	 * @param icon
	 *            The item's icon
	 * @param target
	 *            A callback that is executed when the menu item is activated
	 * @return The new {@link ContextMenuItem} instance
	 */
	public ContextMenuItem addItem(String text, IconKey icon, ShortcutAction sac, Runnable target) {
		ContextMenuItem itm = new ContextMenuItem(this, text, icon, sac, target);
		items.add(itm);
		return itm;
	}

	/**
	 * Adds a separator to the context menu
	 */
	public void addSeparator() {
		items.add(new ContextMenuItem(this));
	}

	/**
	 * Builds a new Menu on every call and sets it on the widget, replacing the one set before.
	 */
	final void populateMenu() {
		ShortcutTable st = new ShortcutTable();
		Menu menu = new Menu(textWidget.getShell(), SWT.POP_UP);
		// With the edit entries turned off, only the added items and separators appear.
		if (contextMenuEnabled) {
			menu = addEditMenuItems(menu);
		}

		for (ContextMenuItem item : items) {
			if (item.separator) {
				new MenuItem(menu, SWT.SEPARATOR);
			} else {
				addEntry(menu, item, st);
			}
		}
		textWidget.setMenu(menu);
	}

	/**
	 * Adds a menu entry for the given item, with its shortcut and enabled state
	 */
	private void addEntry(Menu target, ContextMenuItem item, ShortcutTable st) {
		AcceleratorWidget tmp = createMenuItem(target, item.text, IconRegistry.getImage(item.icon), item.action);
		if (null != item.shortcut) {
			ShortcutUtils.bindWidget(tmp, item.shortcut, st);
		}
		// If the check throws, the error is logged and the entry keeps the state it was created
		// with.
		if (null != item.enabledCheck) {
			try {
				tmp.setEnabled(item.enabledCheck.call());
			} catch (Exception e) {
				Logger.error(e);
			}
		}

	}

	/**
	 * Enables or disables the built-in cut, copy and paste entries
	 */
	public void setContextMenuEnabled(boolean enabled) {
		contextMenuEnabled = enabled;
	}

	/**
	 * Binds the shortcuts of the edit actions and of the added items to the
	 * text widget
	 */
	public void installMenuActions() {
		// Binds only the items present when this runs. Items added afterwards get a menu entry but
		// no key binding.
		ShortcutTable st = new ShortcutTable();
		if (contextMenuEnabled) {
			st.bindAction(ShortcutAction.CODE_EDITORS_CUT).bindRunnable(() -> cut());
			st.bindAction(ShortcutAction.CODE_EDITORS_COPY).bindRunnable(() -> copy());
			st.bindAction(ShortcutAction.CODE_EDITORS_PASTE).bindRunnable(() -> paste());
		}
		for (ContextMenuItem item : items) {
			if (!item.separator) {
				// The action is checked for null when the key is pressed, not when it is bound.
				st.bindAction(item.shortcut).bindRunnable(() -> {
					if (null != item.action) {
						item.action.run();
					}
				});
			}
		}
		KeyListeners.attachTo(textWidget, st);
	}

	/**
	 * Attaches a {@link MenuDetectListener} to the managed widget to generate
	 * the dynamic menu.
	 */
	private void attachMenuDetectListener() {
		// The menu is generated when it is requested, so items and selection are read at that
		// time.
		textWidget.addMenuDetectListener(new ContextMenuDetectListener(this));
	}

}

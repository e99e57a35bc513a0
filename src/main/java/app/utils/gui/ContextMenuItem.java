/*
 * Holds the data for one pop-up entry. Apart from enabledCheck the fields are final, and they are
 * package-private so that TextWithContextMenu in the same package can read them directly.
 */
package app.utils.gui;

import java.util.concurrent.Callable;

import t3.utils.gui.icons.IconKey;
import t3.utils.keybinding.ShortcutAction;

/**
 * One entry added to a {@link TextWithContextMenu}: a text, icon, shortcut and action, or a
 * separator.
 */
public class ContextMenuItem {
	final TextWithContextMenu owner;
	final boolean separator;
	final String text;
	final IconKey icon;
	final ShortcutAction shortcut;
	final Runnable action;
	/** When set, decides whether the entry is enabled each time the menu is built. */
	Callable<Boolean> enabledCheck;

	/**
	 * Always builds a normal entry; enabledCheck starts null and is set afterwards by code in the
	 * package.
	 */
	ContextMenuItem(TextWithContextMenu owner, String text, IconKey icon, ShortcutAction shortcut, Runnable action) {
		this.owner = owner;
		this.separator = false;
		this.text = text;
		this.icon = icon;
		this.shortcut = shortcut;
		this.action = action;
	}

	/** A separator entry. */
	ContextMenuItem(TextWithContextMenu owner) {
		this.owner = owner;
		// Separator entries carry no text, icon, shortcut or action, so those fields are null and
		// any code reading them must check separator first.
		this.separator = true;
		this.text = null;
		this.icon = null;
		this.shortcut = null;
		this.action = null;
	}
}

package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class ShellFocusLostListener extends FocusAdapter {
	final HoverCanvas owner;

	ShellFocusLostListener(HoverCanvas owner) {
		this.owner = owner;
	}

	@Override
	public void focusLost(FocusEvent focusEvent) {
		var newName = owner.nameField.getText();

		// get the alias to the given name
		var actualName = owner.aliases.getOrDefault(newName, newName);

		// check if there is a change
		if (actualName.equals(owner.currentName)) {
			return;
		}

		// update current name
		owner.applyName(actualName);
	}
}

/*
 * A checkable action that is available only while its owner has a key filter and that filter
 * accepts this action's key.
 */
package t3.utils.export.importer;

import app.utils.gui.CheckAction;

public class ConnectionFilterAction extends CheckAction {
	public ConnectionFilterAction(ConnectionOwner owner, String collName, String fileName, String tip, boolean enabled) {
		// Builds the label from the file name with the collection name in parentheses; for
		// example, "data.json" and "users" give "data.json (users)".
		super(collName, fileName + " (" + collName + ")", tip, enabled);
		this.owner = owner;
	}

	@Override
	public boolean isAvailable() {
		return super.isAvailable() && owner.keyFilter != null && owner.keyFilter.accepts(key);
	}

	final ConnectionOwner owner;
}

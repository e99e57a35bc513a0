/*
 * Links a connection picker to a ConnectionModel. Picking asks the main window's application for a
 * connection and stores it, and clearing stores null.
 */
package t3.utils.export.importer;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.export.widgets.ConnectionPickerListener;

class ConnectionPickerCallback implements ConnectionPickerListener {
	ConnectionPickerCallback(ConnectionModel model) {
		this.model = model;
	}

	@Override
	public void onPick() {
		Connection result = AppWindow.getInstance().getMongoApp().selectConnection(false);
		// A null result leaves the model's current connection unchanged.
		if(result != null) {
			model.updateConnection(result);
		}
	}

	@Override
	public void onClear() {
		model.updateConnection(null);
	}

	final ConnectionModel model;
}

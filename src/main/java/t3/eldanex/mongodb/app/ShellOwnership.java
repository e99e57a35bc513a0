/*
 * An AsyncTask that holds the view, new name, window, connection and database given to its
 * constructor. Its run reads hasError and getError from AsyncTask to choose between renaming the
 * toolbar item and the view, or showing the error.
 */
package t3.eldanex.mongodb.app;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.TableEditorPage;

/**
 * Finishes a view rename on the UI thread: on success the tree node and its toolbar entry take the new name,
 * otherwise the error is shown. The database's settings are refreshed either way.
 */
class ShellOwnership extends AsyncTask
{
	final TableEditorPage view;
	final String newName;
	final AppWindow appWindow;
	final Connection connection;
	final ContainerNode database;

	ShellOwnership(TableEditorPage view, String newName, AppWindow appWindow, Connection connection, ContainerNode database)
	{
		this.view = view;
		this.newName = newName;
		this.appWindow = appWindow;
		this.connection = connection;
		this.database = database;
	}

	@Override
	public void run()
	{
		if (!hasError())
		{
			// the open tabs are found under the old name, so they are retitled before the node is renamed
			appWindow.getToolbar().renameItem(view, newName);
			view.setName(newName);
		}
		else
		{
			appWindow.showCollectionError(getError());
		}
		// Outside the if, so the settings for the database's name are refreshed after success and
		// failure alike.
		appWindow.getSettingsStore().refreshSettings(connection, database.getName());
	}
}

/*
 * Reports the end of an async step over a list of DbUser entries: if hasFailed() is true, callback
 * receives the list, the entry held in currentRole's first slot and the error; otherwise the
 * consumer named onFailure receives the list.
 */
package t3.utils.query;

import java.util.List;
import java.util.function.Consumer;

import app.utils.RoleCallback;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.query.role.DbUser;

class RoleCallbackTask extends AsyncTask {
   final RoleManager owner;
	final RoleCallback callback;
	final List roles;
	final DbUser[] currentRole;
	final Consumer onFailure;

	RoleCallbackTask( RoleManager owner, RoleCallback callback, List roles, DbUser[] currentRole, Consumer onFailure ) {
        this.owner = owner;
		this.callback = callback;
		this.roles = roles;
		this.currentRole = currentRole;
		this.onFailure = onFailure;
	}

	@Override
	public void run() {
		if ( this.hasFailed() )
			this.callback.accept( this.roles, this.currentRole[ 0 ], this.getError() );
		else
			this.onFailure.accept( this.roles );
	}
}

/*
 * Completes an async step by adding newRoles to every DbUser in roles and then reporting: on
 * failure callback gets the list, the entry in currentRole's slot and the error; otherwise the
 * consumer named onFailure gets the list.
 */
package t3.utils.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.utils.RoleCallback;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.query.role.DbUser;

class RoleListTask extends AsyncTask {
    final RoleManager owner;
	final ArrayList roles;
	final List newRoles;
	final RoleCallback callback;
	final DbUser[] currentRole;
	final Consumer onFailure;

	RoleListTask( RoleManager owner, ArrayList roles, List newRoles, RoleCallback callback, DbUser[] currentRole, Consumer onFailure ) {
        this.owner = owner;
		this.roles = roles;
		this.newRoles = newRoles;
		this.callback = callback;
		this.currentRole = currentRole;
		this.onFailure = onFailure;
	}

	@Override
	public void run() {
		// The roles are added before hasFailed() is checked, so they are added on the failure path
		// as well.
		for ( DbUser u : (ArrayList<DbUser>) roles )
			u.addRoles(newRoles);

		if ( this.hasFailed() )
			this.callback.accept( roles, this.currentRole[ 0 ], this.getError() );
		else
			this.onFailure.accept( roles );
	}
}

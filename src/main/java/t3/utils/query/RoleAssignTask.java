/*
 * Finishes an async role step by first removing from each listed DbUser the roles that groups maps
 * to it, and only then reporting. On failure the callback gets the list, the entry last stored in
 * currentRole's slot and the error; otherwise the consumer named onFailure gets the list.
 */
package t3.utils.query;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.utils.RoleCallback;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.query.role.DbUser;

class RoleAssignTask extends AsyncTask {
    final RoleManager owner;
	final List roles;
	final Map groups;
	final RoleCallback callback;
	final DbUser[] currentRole;
	final Consumer onFailure;

	RoleAssignTask( RoleManager owner, List roles, Map groups, RoleCallback callback, DbUser[] currentRole, Consumer onFailure ) {
		this.owner = owner;
		this.roles = roles;
		this.groups = groups;
		this.callback = callback;
		this.currentRole = currentRole;
		this.onFailure = onFailure;
	}

	@Override
	public void run() {
		for ( DbUser r : (List<DbUser>) roles )
			r.removeRoles( (List) groups.get( r ) );

		if ( this.hasFailed() )
			this.callback.accept( roles, this.currentRole[ 0 ], this.getError() );
		else
			this.onFailure.accept( roles );
	}
}

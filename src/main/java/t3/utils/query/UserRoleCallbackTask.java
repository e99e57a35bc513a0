/*
 * Reports an async step over a list of users whose currentRole slot holds a Role: on failure
 * callback gets the list, that Role and the error; otherwise the consumer named onFailure gets the
 * list.
 */
package t3.utils.query;

import java.util.List;
import java.util.function.Consumer;

import app.utils.RoleCallback;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.query.role.Role;

class UserRoleCallbackTask extends AsyncTask {
   final RoleManager owner;
	final RoleCallback callback;
	final List users;
	final Role[] currentRole;
	final Consumer onFailure;

	UserRoleCallbackTask( RoleManager owner, RoleCallback callback, List users, Role[] currentRole, Consumer onFailure ) {
        this.owner = owner;
		this.callback = callback;
		this.users = users;
		this.currentRole = currentRole;
		this.onFailure = onFailure;
	}

	@Override
	public void run() {
		if ( this.hasFailed() )
			this.callback.accept( this.users, this.currentRole[ 0 ], this.getError() );
		else
			this.onFailure.accept( this.users );
	}
}

/*
 * Reports an async step on one DbUser: a failure sends getError() to the consumer stored as
 * onSuccess, and otherwise the function stored as onFailure is applied to role with its return
 * value dropped.
 */
package t3.utils.query;

import com.google.common.base.Function;

import java.util.function.Consumer;

import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.query.role.DbUser;

class RoleFailureTask extends AsyncTask {
   final RoleManager owner;
	final Consumer onSuccess;
	final Function onFailure;
	final DbUser role;

	RoleFailureTask( RoleManager owner, Consumer onSuccess, Function onFailure, DbUser role ) {
        this.owner = owner;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
		this.role = role;
	}

	@Override
	public void run() {
		if ( this.hasFailed() )
			this.onSuccess.accept( this.getError() );
		else
			this.onFailure.apply( this.role );
	}
}

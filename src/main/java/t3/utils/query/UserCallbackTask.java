/*
 * Reports an async step on one Role: on failure callback receives that role together with
 * getError(), and otherwise the consumer named onFailure receives the role alone.
 */
package t3.utils.query;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.query.role.Role;

class UserCallbackTask extends AsyncTask {
  	final RoleManager owner;
	final BiConsumer callback;
	final Role user;
	final Consumer onFailure;

	UserCallbackTask( RoleManager owner, BiConsumer callback, Role user, Consumer onFailure ) {
        this.owner = owner;
		this.callback = callback;
		this.user = user;
		this.onFailure = onFailure;
	}

	@Override
	public void run() {
		if ( this.hasFailed() )
			this.callback.accept( this.user, this.getError() );
		else
			this.onFailure.accept( this.user );
	}
}

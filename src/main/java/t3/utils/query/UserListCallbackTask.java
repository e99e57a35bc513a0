/*
 * Reports an async step over a list: when hasFailed() is true callback receives the list and the
 * error; otherwise the consumer named onFailure receives the list alone.
 */
package t3.utils.query;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import t3.utils.mongo.tasks.AsyncTask;

class UserListCallbackTask extends AsyncTask {
   final RoleManager owner;
	final BiConsumer callback;
	final List users;
	final Consumer onFailure;

	UserListCallbackTask( RoleManager owner, BiConsumer callback, List users, Consumer onFailure ) {
        this.owner = owner;
		this.callback = callback;
		this.users = users;
		this.onFailure = onFailure;
	}

	@Override
	public void run() {
		if ( this.hasFailed() )
			this.callback.accept( this.users, this.getError() );
		else
			this.onFailure.accept( this.users );
	}
}

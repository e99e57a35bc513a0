/*
 * Reports the outcome of an async step over a list: when hasFailed() is true the error goes to the
 * consumer stored as onSuccess, and otherwise the function stored as onFailure is applied to the
 * list and its result is discarded.
 */
package t3.utils.query;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.function.Consumer;

import t3.utils.mongo.tasks.AsyncTask;

class ListSuccessTask extends AsyncTask {
  	final RoleManager owner;
	final Consumer onSuccess;
	final Function onFailure;
	final ArrayList list;

	ListSuccessTask( RoleManager owner, Consumer onSuccess, Function onFailure, ArrayList list ) {
        this.owner = owner;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
		this.list = list;
	}

	@Override
	public void run() {
		if ( this.hasFailed() )
			this.onSuccess.accept( this.getError() );
		else
			this.onFailure.apply( this.list );
	}
}

package t3.utils.query;

import com.google.common.base.Function;

import java.util.function.Consumer;

import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.query.role.UserRegistry;

class GroupSuccessTask extends AsyncTask {
   final RoleManager owner;
	final Consumer onSuccess;
	final Function onFailure;
	final UserRegistry group;

	GroupSuccessTask( RoleManager owner, Consumer onSuccess, Function onFailure, UserRegistry group ) {
        this.owner = owner;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
		this.group = group;
	}

	@Override
	public void run() {
		// If hasFailed() is true, onSuccess receives only the error; otherwise onFailure is
		// applied to the group and its result ignored.
		if ( this.hasFailed() )
			this.onSuccess.accept( this.getError() );
		else
			this.onFailure.apply( this.group );
	}
}

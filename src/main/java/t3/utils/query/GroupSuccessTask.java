package t3.utils.query;

import com.google.common.base.Function;

import java.util.function.Consumer;

import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.query.role.UserRegistry;

class GroupSuccessTask extends AsyncTask {
   final RoleManager owner;
	final Consumer onError;
	final Function onLoaded;
	final UserRegistry group;

	GroupSuccessTask( RoleManager owner, Consumer onError, Function onLoaded, UserRegistry group ) {
        this.owner = owner;
		this.onError = onError;
		this.onLoaded = onLoaded;
		this.group = group;
	}

	@Override
	public void run() {
		// If hasFailed() is true, onError receives the error; otherwise onLoaded is
		// applied to the group and its result ignored.
		if ( this.hasFailed() )
			this.onError.accept( this.getError() );
		else
			this.onLoaded.apply( this.group );
	}
}

/*
 * Runs the command document that CommandBuilder builds from RoleManager.dropUserCommand for one
 * Role, on that role's database with primary read preference. A reply that CommandResults.isOk
 * rejects is thrown as an IllegalArgumentException holding the reply JSON, and nothing is recorded
 * on success.
 */
package t3.utils.query;

import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.utils.results.CommandResults;
import t3.utils.command.CommandBuilder;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.query.role.Role;

class UserDropTask extends DbTask {
   final RoleManager owner;
	final Connection connector;
	final Role user;

	UserDropTask( RoleManager owner, Connection connector, Role user ) {
        this.owner = owner;
		this.connector = connector;
		this.user = user;
	}

	@Override
	public void execute() {
		MongoDatabase c = this.connector.getDatabase( this.user.getDatabase() );

		Document reply = c.runCommand( CommandBuilder.build( owner.dropUserCommand( this.user ) ), ReadPreference.primary() );

		if ( !CommandResults.isOk( reply ) )
			throw new IllegalArgumentException( reply.toJson() );
	}

}

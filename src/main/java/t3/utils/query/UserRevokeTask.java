/*
 * Runs, with primary read preference on one Role's database, the command that CommandBuilder
 * builds from RoleManager.revokeRoleCommand for that role. If CommandResults.isOk rejects the
 * reply, an IllegalArgumentException carrying the reply JSON is thrown, and success leaves no
 * record.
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

class UserRevokeTask extends DbTask {
   final RoleManager owner;
	final Connection connection;
	final Role user;

	UserRevokeTask( RoleManager owner, Connection connection, Role user ) {
        this.owner = owner;
		this.connection = connection;
		this.user = user;
	}

	@Override
	public void execute() {
		MongoDatabase c = this.connection.getDatabase( this.user.getDatabase() );

		Document reply = c.runCommand( CommandBuilder.build( owner.revokeRoleCommand( this.user ) ), ReadPreference.primary() );

		if ( !CommandResults.isOk( reply ) )
			throw new IllegalArgumentException( reply.toJson() );
	}

}

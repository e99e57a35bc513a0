/*
 * Drops each listed role with a dropRole command on that role's own database, using primary read
 * preference, and adds the role to droppedUsers once CommandResults.isOk accepts the reply. A
 * rejected reply is thrown as an IllegalArgumentException carrying the reply JSON, which stops the
 * loop while slot 0 of currentUser still holds that role.
 */
package t3.utils.query;

import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import java.util.List;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.utils.results.CommandResults;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.query.role.Role;

class DropRoleTask extends DbTask {
    final RoleManager owner;
	final List roles;
	final Connection connection;
	final Role[] currentUser;
	final List droppedUsers;

	DropRoleTask( RoleManager owner, List roles, Connection connection, Role[] currentUser, List droppedUsers ) {
        this.owner = owner;

        this.roles = roles;
		this.connection = connection;
		this.currentUser = currentUser;
		this.droppedUsers = droppedUsers;
	}

	@Override
	public void execute() {
		for ( Role r : (List<Role>) roles ) {
			// The database is looked up per role because roles in one list may belong to different
			// databases.
			MongoDatabase c = this.connection.getDatabase( r.getDatabase() );
			// remembers the role being processed, for error reporting
			this.currentUser[ 0 ] = r;

			Document cmd = new Document( "dropRole", r.getName() );
			Document reply = c.runCommand( cmd, ReadPreference.primary() );

			if ( !CommandResults.isOk( reply ) )
				throw new IllegalArgumentException( reply.toJson() );

			this.droppedUsers.add( r );
		}
	}


}

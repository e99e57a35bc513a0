/*
 * Revokes from each user key of rolesByUser the roles mapped to that user, sending one
 * revokeRolesFromUser command per user to the user's database with primary read preference. Each
 * user whose reply passes CommandResults.isOk joins revokedRoles. A rejected reply is thrown as an
 * IllegalArgumentException with its JSON, ending the loop with currentUser's slot on that user.
 */
package t3.utils.query;

import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.utils.results.CommandResults;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.query.role.DbUser;
import t3.utils.query.role.Role;

class RevokeRolesTask extends DbTask {
   final RoleManager owner;
	final Map rolesByUser;
	final Connection connection;
	final DbUser[] currentUser;
	final List revokedRoles;

	RevokeRolesTask( RoleManager owner, Map rolesByUser, Connection connection, DbUser[] currentUser, List revokedRoles ) {
        this.owner = owner;
		this.rolesByUser = rolesByUser;
		this.connection = connection;
		this.currentUser = currentUser;
		this.revokedRoles = revokedRoles;
	}

	@Override
	public void execute() {
		// Users are visited in the map's own entry order, so which users are already done when a
		// failure occurs depends on the Map type passed in.
		for ( Map.Entry<DbUser, List> e : (Set<Map.Entry<DbUser, List>> )this.rolesByUser.entrySet() ) {
			DbUser user = e.getKey();
			List roles = e.getValue();

			MongoDatabase c = this.connection.getDatabase( user.getDatabase() );
			// remembers the user being processed, for error reporting
			this.currentUser[ 0 ] = user;

			Document cmd = new Document().append( "revokeRolesFromUser", user.getName() );
			List rs = new ArrayList();

			for ( Role r : (List<Role>) roles )
				rs.add( new Document().append( "role", r.getName() ).append( "db", r.getDatabase() ) );

			cmd.append( "roles", rs );

			Document reply = c.runCommand( cmd, ReadPreference.primary() );

			if ( !CommandResults.isOk( reply ) )
				throw new IllegalArgumentException( reply.toJson() );

			this.revokedRoles.add( user );
		}
	}

}

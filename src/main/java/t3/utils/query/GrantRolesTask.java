/*
 * Grants the same list of roles to each listed user, sending one grantRolesToUser command per user
 * to that user's database with primary read preference. Users whose reply passes
 * CommandResults.isOk are appended to grantedRoles. The first rejected reply is thrown with its
 * JSON and ends the loop, leaving currentUser's slot on that user.
 */
package t3.utils.query;

import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.utils.results.CommandResults;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.query.role.DbUser;
import t3.utils.query.role.Role;

class GrantRolesTask extends DbTask  {
    final RoleManager owner;
	final List users;
	final Connection connection;
	final DbUser[] currentUser;
	final List roles;
	final ArrayList grantedRoles;

	GrantRolesTask( RoleManager owner, List users, Connection connection, DbUser[] currentUser, List roles, ArrayList grantedRoles ) {
        this.owner = owner;
		this.users = users;
		this.connection = connection;
		this.currentUser = currentUser;
		this.roles = roles;
		this.grantedRoles = grantedRoles;
	}

	@Override
	public void execute() {
		for ( DbUser u : (List<DbUser>) users ) {
			MongoDatabase c = this.connection.getDatabase( u.getDatabase() );
			// remembers the user being processed, for error reporting
			this.currentUser[ 0 ] = u;

			Document cmd = new Document().append( "grantRolesToUser", u.getName() );
			// The role array is rebuilt for each user. For example, a role r1 in admin and a role
			// r2 in test give [{role: r1, db: admin}, {role: r2, db: test}].
			List rs = new ArrayList();

			for ( Role r : (List<Role>) roles )
				rs.add( new Document().append( "role", r.getName() ).append( "db", r.getDatabase() ) );

			cmd.append( "roles", rs );

			Document reply = c.runCommand( cmd, ReadPreference.primary() );

			if ( !CommandResults.isOk( reply ) )
				throw new IllegalArgumentException( reply.toJson() );

			this.grantedRoles.add( u );
		}
	}

}

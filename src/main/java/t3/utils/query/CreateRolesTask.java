/*
 * Creates a role in one named database for each listed entry through RoleManager.createRole,
 * appending each entry whose call returned to createdRoles while the single slot of currentRole
 * tracks the entry in progress.
 */
package t3.utils.query;

import com.mongodb.client.MongoDatabase;

import java.util.List;

import app.utils.connman.Connection;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.query.role.DbUser;

class CreateRolesTask extends DbTask {
    final RoleManager owner;
	final Connection connection;
	final String dbName;
	final List roles;
	final DbUser[] currentRole;
	final List createdRoles;

	CreateRolesTask( RoleManager owner, Connection connection, String dbName, List roles, DbUser[] currentRole, List createdRoles ) {
        this.owner = owner;

        this.connection = connection;
		this.dbName = dbName;
		this.roles = roles;
		this.currentRole = currentRole;
		this.createdRoles = createdRoles;
	}

	@Override
	public void execute() {
		MongoDatabase c = this.connection.getDatabase( this.dbName );

		// Entries are handled in list order, and a throw from createRole ends the loop, so
		// createdRoles then holds only the entries before the failing one.
		for ( DbUser r : (List<DbUser>) roles ) {
			// remembers the entry being processed, for error reporting
			this.currentRole[ 0 ] = r;

			owner.createRole( c, r.getName() );
			this.createdRoles.add( r );
		}
	}


}

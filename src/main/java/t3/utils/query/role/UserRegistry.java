/*
 * Keeps a list of DbUser objects and answers lookups over it: by role, by role name, by user name,
 * plus a summary mapping role names to the databases they are held on. Role lookups go through
 * DbUser.findRole, so an empty database in the query matches a role of that name on any database.
 */
package t3.utils.query.role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserRegistry {

    protected List users = new ArrayList();

    public void copyFrom(UserRegistry other) {
        // Shares the other registry's list instead of copying it, so later adds and removes
        // through either registry show in both.
        this.users = other.users;
    }

    public void addUser(DbUser user) {
        this.users.add(user);
    }

    public List getUsers() {
        return this.users;
    }

    public List findUsersByRole(Role role) {
        // A null role, or one with an empty name, returns the live users list itself rather than a
        // filtered copy.
        if(role != null && !role.getName().isEmpty()) {
            ArrayList result = new ArrayList();
            Iterator it = this.users.iterator();

            while(it.hasNext()) {
                DbUser u = (DbUser)it.next();
                Role r = u.findRole(role.getName(), role.getDatabase());
                if(r != null) {
                    result.add(u);
                }
            }

            return result;
        } else {
            return this.users;
        }
    }

    public DbUser findUserByName(String userName) {
        Iterator it = this.users.iterator();

        DbUser u;
        do {
            if(!it.hasNext()) {
                return null;
            }

            u = (DbUser)it.next();
        } while(!Objects.equals(u.getName(), userName));

        return u;
    }

    /**
     * The empty database makes this match the role name on every database.
     */
    public List findUsersByRoleName(String roleName) {
        return this.findUsersByRole(new Role(roleName, ""));
    }

    public boolean removeUser(DbUser user) {
        // DbUser does not override equals, so only the same instance is removed.
        return this.users.remove(user);
    }

    /**
     * For example, user A with read on sales and user B with read on hr and dbAdmin on sales give
     * {dbAdmin=[sales], read=[hr, sales]}. Keys and database names come out sorted, and each
     * database appears once per role.
     */
    public SortedMap getDatabasesByRole() {
        TreeMap result = new TreeMap();
        Iterator it = this.users.iterator();

        while(it.hasNext()) {
            DbUser u = (DbUser)it.next();
            Iterator roleIt = u.getRoles().iterator();

            while(roleIt.hasNext()) {
                Role r = (Role)roleIt.next();
                SortedSet databases = (SortedSet)result.get(r.getName());
                if(databases == null) {
                    databases = new TreeSet();
                    result.put(r.getName(), databases);
                }

                databases.add(r.getDatabase());
            }
        }

        return result;
    }
}

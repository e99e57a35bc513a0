/*
 * Holds one database user: its name, home database, description, an attached DocumentField, a list
 * of granted roles, and a separate list of Role objects whose Privilege entries describe its
 * direct privileges. The role list is deduplicated by Role.matches, which compares name and
 * database. copyFrom and copy deep-copy both lists through Role.copy but share the document.
 * collectDatabaseNames and hasPrivilegeOn walk the privilege roles, then each Role's privileges,
 * then each Privilege's ResourcePattern.
 */
package t3.utils.query.role;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

import app.utils.connman.PrivilegeHolder;
import app.utils.document.DocumentField;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

public class DbUser implements PrivilegeHolder {

    private String name;

    private String description;

    private String database;

    /**
     * Holds Role instances; the generic type exists only through the unchecked cast in getRoles.
     */
    private List roles = new ArrayList();

    /**
     * Role objects used as groups of Privilege; addPrivilege does no duplicate check, unlike
     * addRole.
     */
    private List privileges = new ArrayList();

    private DocumentField document = new DocumentField();

    /**
     * Leaves description null, while name and database start as empty strings.
     */
    public DbUser() {
        this("", "");
    }

    public DbUser(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public DbUser(String name) {
        this(name, "");
    }

    @Override
    public String getName() {
        // setName can still store null, so this check keeps lookups such as
        // UserRegistry.findUserByName from seeing null.
        return this.name == null ? "" : this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public List<Role> getRoles() {
        // Returns the live list, so callers can change roles without going through the duplicate
        // check.
        return this.roles;
    }

    public void setRoles(List roles) {
        // Copies into a new list so later changes to the argument do not reach this user; the Role
        // objects themselves are shared and duplicates are kept.
        this.roles = new ArrayList(roles);
    }

    /**
     * Stores the given instance itself, and skips it when a role with the same name and database
     * is already present.
     */
    public void addRole(Role role) {
        if(!this.hasRole(role)) {
            this.roles.add(role);
        }

    }

    /**
     * Unlike addRole, each accepted role is a copy, so later edits to the source Role do not
     * affect this user. Duplicates within the argument are also skipped, because hasRole sees the
     * copies already added.
     */
    public void addRoles(List roles) {
        Iterator it = roles.iterator();

        while(it.hasNext()) {
            Role r = (Role)it.next();
            if(!this.hasRole(r)) {
                Role newRole = r.copy();
                this.roles.add(newRole);
            }
        }

    }

    public boolean hasRole(Role role) {
        Iterator it = this.roles.iterator();

        Role r;
        do {
            if(!it.hasNext()) {
                return false;
            }

            r = (Role)it.next();
        } while(!r.matches(role));

        return true;
    }

    /**
     * Removes only the first match; the break leaves right after remove shifts later elements
     * down, so the cached size is never used past the change.
     */
    public void removeRole(Role role) {
        int size = this.roles.size();

        for(int i = 0; i < size; ++i) {
            Role r = (Role)this.roles.get(i);
            if(r.matches(role)) {
                this.roles.remove(i);
                break;
            }
        }

    }

    public void removeRoles(List roles) {
        Iterator it = roles.iterator();

        while(it.hasNext()) {
            Role r = (Role)it.next();
            this.removeRole(r);
        }

    }

    /**
     * An empty database matches any database: findRole("read", "") returns the first role named
     * read, while findRole("read", "sales") also requires database sales. Returns null when
     * nothing matches.
     */
    public Role findRole(String roleName, String database) {
        Iterator it = this.roles.iterator();

        Role r;
        boolean isMatch;
        do {
            if(!it.hasNext()) {
                return null;
            }

            r = (Role)it.next();
            isMatch = r.getName().equals(roleName);
            if(!database.isEmpty()) {
                isMatch &= r.getDatabase().equals(database);
            }
        } while(!isMatch);

        return r;
    }

    public List getPrivileges() {
        return this.privileges;
    }

    public void setPrivileges(List rolesAndPrivileges) {
        this.privileges = new ArrayList(rolesAndPrivileges);
    }

    public void addPrivilege(Role role) {
        this.privileges.add(role);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DocumentField getDocument() {
        return this.document;
    }

    public void setDocument(DocumentField document) {
        this.document = document;
    }

    /**
     * Roles and privileges become deep copies via Role.copy, so the two users can be edited
     * separately, but document stays the same object in both.
     */
    public void copyFrom(DbUser other) {
        this.database = other.database;
        this.name = other.name;
        this.description = other.description;
        this.roles.clear();
        Iterator it = other.getRoles().iterator();

        while(it.hasNext()) {
            Role r = (Role)it.next();
            this.roles.add(r.copy());
        }

        this.privileges.clear();
        it = other.getPrivileges().iterator();

        while(it.hasNext()) {
            Role r = (Role)it.next();
            this.privileges.add(r.copy());
        }

        this.document = other.document;
    }

    public DbUser copy() {
        // Starts from the default instance so that copyFrom overwrites every field.
        DbUser u = new DbUser();
        u.copyFrom(this);
        return u;
    }

    public String getDatabase() {
        return this.database;
    }

    /**
     * Appends to the caller's list so several users can add into one collection. Null or empty
     * names and names already present are skipped; for example, resources on sales, "" and sales
     * add only sales.
     */
    public void collectDatabaseNames(List databaseNames) {
        Iterator it = this.privileges.iterator();

        while(it.hasNext()) {
            Role r = (Role)it.next();
            Iterator privilegeIt = r.getPrivileges().iterator();

            while(privilegeIt.hasNext()) {
                Privilege p = (Privilege)privilegeIt.next();
                String dbName = p.getResource().getDatabase();
                if(!Strings.isNullOrEmpty(dbName) && !databaseNames.contains(dbName)) {
                    databaseNames.add(dbName);
                }
            }
        }

    }

    /**
     * Requires an exact match of both database and collection. Cluster and any-resource patterns
     * keep both names empty, so they count only for hasPrivilegeOn("", "").
     */
    @Override
    public boolean hasPrivilegeOn(String database, String collection) {
        Iterator it = this.privileges.iterator();

        while(it.hasNext()) {
            Role r = (Role)it.next();
            Iterator privilegeIt = r.getPrivileges().iterator();

            while(privilegeIt.hasNext()) {
                Privilege p = (Privilege)privilegeIt.next();
                ResourcePattern rp = p.getResource();
                if(rp.getDatabase().equals(database) && rp.getCollection().equals(collection)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * Same identity rule as Role.matches: name and database must both be equal.
     */
    public boolean matches(DbUser value) {
        return this.name.equals(value.name) && this.database.equals(value.database);
    }

    public static Image getIcon() {
        return IconRegistry.getImage(IconKey.UserColor);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns the deep copy from copy() rather than a field-by-field Object clone.
        return this.copy();
    }
}

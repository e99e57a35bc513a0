/*
 * Models a named role in a database with its type, two lists of Privilege (grants and privileges)
 * and two lists of Role (roles and childRoles). Two roles count as the same when name and database
 * are equal, which hasRole, addRoles, removeRoles and the DbUser and UserRegistry lookups rely on.
 * copy and clone make a deep copy by cloning every Privilege and recursively copying every nested
 * Role. getRoleIcon picks an icon from roleType through the table in RoleTypeSwitchMap.
 */
package t3.utils.query.role;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

public class Role implements Cloneable {

    private String name;

    private String database;

    private RoleType roleType;

    private List grants;

    private List privileges;

    private List roles;

    private List childRoles;

    public Role(String name, String database) {
        // New roles start as UNKNOWN until setRoleType assigns a kind.
        this.roleType = RoleType.UNKNOWN;
        this.grants = new ArrayList();
        this.privileges = new ArrayList();
        this.roles = new ArrayList(0);
        this.childRoles = new ArrayList(0);
        this.name = name;
        this.database = database;
    }

    public Role() {
        this("", "");
    }

    public String getName() {
        return this.name;
    }

    public void setName(String n) {
        this.name = n;
    }

    public String getDatabase() {
        return this.database;
    }

    public void setDatabase(String d) {
        this.database = d;
    }

    public RoleType getRoleType() {
        return this.roleType;
    }

    public void setRoleType(RoleType t) {
        this.roleType = t;
    }

    public Role copy() {
        Role result = new Role();
        this.copyInto(result);
        return result;
    }

    /**
     * Builds new lists sized to the source and fills them with Privilege clones and recursive
     * Role.copy calls, so no list or element is shared with this role. The catch covers the
     * exception that Privilege.clone declares.
     */
    public void copyInto(Role result) {
        try {
            result.name = this.name;
            result.database = this.database;
            result.roleType = this.roleType;
            result.grants = new ArrayList(this.grants.size());

            Iterator it;
            Privilege p;
            // The update clause runs after the body, so each Privilege is first fetched into p and
            // then its clone is added.
            for(it = this.grants.iterator(); it.hasNext(); result.grants.add((Privilege)p.clone())) {
                p = (Privilege)it.next();
            }

            result.privileges = new ArrayList(this.privileges.size());

            for(it = this.privileges.iterator(); it.hasNext(); result.privileges.add((Privilege)p.clone())) {
                p = (Privilege)it.next();
            }

            result.childRoles = new ArrayList(this.childRoles.size());

            for(it = this.childRoles.iterator(); it.hasNext(); result.childRoles.add(((Role)it.next()).copy())) {
                ;
            }

            result.roles = new ArrayList(this.roles.size());

            for(it = this.roles.iterator(); it.hasNext(); result.roles.add(((Role)it.next()).copy())) {
                ;
            }
        } catch (CloneNotSupportedException e) {
            ;
        }

    }

    public List getGrants() {
        return this.grants;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setPrivileges(List value) {
        this.privileges = value;
    }

    public List getRoles() {
        return this.roles;
    }

    /**
     * Adds the given instances themselves, skipping any that match an existing role, unlike
     * DbUser.addRoles, which adds copies.
     */
    public void addRoles(List value) {
        Iterator it = value.iterator();

        while(it.hasNext()) {
            Role r = (Role)it.next();
            if(!this.hasRole(r)) {
                this.roles.add(r);
            }
        }

    }

    /**
     * For each argument, removes only the first matching entry; the break exits right after the
     * removal, before the shifted list is read again.
     */
    public void removeRoles(List value) {
        Iterator it = value.iterator();

        while(it.hasNext()) {
            Role r = (Role)it.next();
            int size = this.roles.size();

            for(int i = 0; i < size; ++i) {
                Role r1 = (Role)this.roles.get(i);
                if(r1.matches(r)) {
                    this.roles.remove(i);
                    break;
                }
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

    @SuppressWarnings("unchecked")
    public List<Role> getChildRoles() {
        return this.childRoles;
    }

    public List getPrivileges() {
        return this.privileges;
    }

    public boolean matches(Role other) {
        // Null never matches; otherwise name and database must both be equal.
        return other == null ? false : this.name.equals(other.name) && this.database.equals(other.database);
    }

    public Image getRoleIcon() {
        IconKey key;
        // The table maps USER to 1, BUILTIN to 2 and UNKNOWN to 3, so only USER roles get the
        // RoleCustom icon; every other value ends up with Role.
        switch(RoleTypeSwitchMap.$SwitchMap$t3$utils$query$role$RoleType[this.roleType.ordinal()]) {
        case 1:
            key = IconKey.RoleCustom;
            break;
        case 2:
        case 3:
            key = IconKey.Role;
            break;
        default:
            key = IconKey.Role;
        }

        return IconRegistry.getImage(key);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}

/*
 * Sends MongoDB user and role commands to one database of a connection, always on the primary, and
 * turns the replies into DbUser, Role and Privilege models. Single commands such as fetchRoles,
 * insertUser or createRole run on the caller's thread and throw when the reply is not ok. Batch
 * operations run a DbTask on a shared daemon pool. The work and its callback task share a list of
 * finished items and a one-element array holding the item in progress. run() records any failure
 * on the callback before passing the callback to the caller's executor.
 */
package t3.utils.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import com.google.common.base.Function;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import app.utils.RoleCallback;
import app.utils.connman.Connection;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.query.role.DbUser;
import t3.utils.query.role.Privilege;
import t3.utils.query.role.ResourcePattern;
import t3.utils.query.role.Role;
import t3.utils.query.role.RoleType;
import t3.utils.query.role.UserRegistry;
import t3.utils.results.CommandResults;
import t3.utils.shell.json.parser.JsonParser2;

/**
 * Reads and changes the users and roles of a MongoDB deployment (usersInfo, rolesInfo, createUser,
 * updateUser, dropUser, grantRolesToUser, revokeRolesFromUser). Long operations run on a
 * background thread and report through the caller's executor (usually Display::asyncExec).
 */
public class RoleManager {

    /**
     * A cached pool of daemon threads named "Users and roles": idle threads are reclaimed, none
     * keeps the JVM alive at exit, and several operations may run at once.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "Users and roles");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Loads the users of one database. onLoaded receives the {@link UserRegistry}; onError the
     * failure.
     */
    public void loadUsers(Connection connection, String database, Function onLoaded, Consumer<Throwable> onError,
            Executor callbackExecutor) {
        // Created here so the callback holds it from the start; the background work fills it
        // through copyFrom, and after a failure it stays empty.
        final UserRegistry registry = new UserRegistry();
        final DbTask work = new DbTask() {
            @Override
            public void execute() {
                // connection.getDatabase is called on the background thread, so its cost stays off
                // the caller's thread.
                registry.copyFrom(readUsers(connection.getDatabase(database)));
            }
        };
        run(work, new GroupSuccessTask(this, onError, onLoaded, registry), callbackExecutor);
    }

    /**
     * The roles defined in the database, with their inherited roles and, when asked, privileges.
     */
    public List<Role> fetchRoles(Connection connection, String database, boolean showPrivileges, boolean showBuiltinRoles) {
        // Runs on the caller's thread against the primary; a reply that is not ok throws
        // IllegalArgumentException carrying the reply's JSON.
        final Document reply = connection.getDatabase(database).runCommand(new Document("rolesInfo", 1)
                .append("showPrivileges", showPrivileges)
                .append("showBuiltinRoles", showBuiltinRoles), ReadPreference.primary());
        checkOk(reply);
        final List<Role> roles = new ArrayList<>();
        // A reply without a "roles" array gives an empty list.
        for (Document doc : reply.getList("roles", Document.class, List.of())) {
            roles.add(toRole(doc));
        }
        return roles;
    }

    /**
     * Creates the user in the database with the user's roles and custom data.
     */
    public void insertUser(Connection connection, String database, DbUser user) {
        final Document command = new Document("createUser", user.getName());
        // Uses the same fields as replaceUser, so create and update send identical roles and the
        // same password handling.
        appendUserFields(command, user);
        runChecked(connection.getDatabase(database), command);
    }

    /**
     * Replaces the roles and custom data of an existing user.
     */
    public void replaceUser(Connection connection, String database, DbUser user) {
        final Document command = new Document("updateUser", user.getName());
        appendUserFields(command, user);
        runChecked(connection.getDatabase(database), command);
    }

    /**
     * Drops the users one by one. onDropped receives the dropped users; on a failure onFailed
     * receives those dropped so far, the failing user and the cause.
     */
    public void dropUsers(Connection connection, String database, List users, Consumer onDropped, RoleCallback onFailed,
            Executor callbackExecutor) {
        // A one-element array lets the anonymous task record the user it is working on, so the
        // callback can read it after a failure.
        final DbUser[] current = new DbUser[1];
        final List<DbUser> dropped = new ArrayList<>();
        final DbTask work = new DbTask() {
            @Override
            public void execute() {
                final MongoDatabase db = connection.getDatabase(database);
                for (DbUser user : (List<DbUser>) users) {
                    current[0] = user;
                    // A failing dropUser throws here, leaving current[0] on that user and dropped
                    // holding only the users before it; the remaining users are not attempted.
                    runChecked(db, new Document("dropUser", user.getName()));
                    // A user is added only after its command has succeeded.
                    dropped.add(user);
                }
            }
        };
        run(work, new RoleCallbackTask(this, onFailed, dropped, current, onDropped), callbackExecutor);
    }

    /**
     * Grants the roles to every user; each user's model gets the roles once its command succeeds.
     */
    public void grantRolesTo(Connection connection, List users, List roles, Consumer onGranted, RoleCallback onFailed,
            Executor callbackExecutor) {
        final DbUser[] current = new DbUser[1];
        // The work and the callback share these: the work fills granted and current, and the
        // callback reads them.
        final ArrayList granted = new ArrayList();
        run(new GrantRolesTask(this, users, connection, current, roles, granted),
                new RoleListTask(this, granted, roles, onFailed, current, onGranted), callbackExecutor);
    }

    /**
     * Revokes, per user, the roles mapped to that user; each user's model loses them once its
     * command succeeds.
     */
    public void revokeRoles(Connection connection, Map rolesByUser, Consumer onRevoked, RoleCallback onFailed,
            Executor callbackExecutor) {
        // As in grantRolesTo, current and revoked are shared by the work and its callback task.
        final DbUser[] current = new DbUser[1];
        final List revoked = new ArrayList();
        run(new RevokeRolesTask(this, rolesByUser, connection, current, revoked),
                new RoleAssignTask(this, revoked, rolesByUser, onFailed, current, onRevoked), callbackExecutor);
    }

    /**
     * Creates, in the database, an empty role for each entry (named by the entry's name).
     * onCreated receives the entries created; on a failure onFailed receives those created so far,
     * the failing entry and the cause.
     */
    public void createRoles(Connection connection, String database, List roles, Consumer onCreated,
            RoleCallback onFailed, Executor callbackExecutor) {
        final DbUser[] current = new DbUser[1];
        final List created = new ArrayList();
        run(new CreateRolesTask(this, connection, database, roles, current, created),
                new RoleCallbackTask(this, onFailed, created, current, onCreated), callbackExecutor);
    }

    /**
     * Drops the roles, each in its own database. onDropped receives the roles dropped; on a
     * failure onFailed receives those dropped so far, the failing role and the cause.
     */
    public void dropRoles(Connection connection, List roles, Consumer onDropped, RoleCallback onFailed,
            Executor callbackExecutor) {
        // Holds a Role rather than a DbUser, because the items dropped here are roles.
        final Role[] current = new Role[1];
        final List dropped = new ArrayList();
        run(new DropRoleTask(this, roles, connection, current, dropped),
                new UserRoleCallbackTask(this, onFailed, dropped, current, onDropped), callbackExecutor);
    }

    /**
     * Creates the role in the database with its privileges and the roles it inherits.
     */
    public void createRole(Connection connection, String database, Role role) {
        final List<Document> privileges = new ArrayList<>();
        // Each privilege becomes a document of resource and actions; see privilegeDoc.
        for (Privilege privilege : (List<Privilege>) role.getPrivileges()) {
            privileges.add(privilegeDoc(privilege));
        }
        final List<Document> inherited = new ArrayList<>();
        for (Role parent : (List<Role>) role.getRoles()) {
            inherited.add(roleRef(parent));
        }
        // privileges and roles are always sent, as empty arrays when the role has none.
        runChecked(connection.getDatabase(database), new Document("createRole", role.getName())
                .append("privileges", privileges).append("roles", inherited));
    }

    /** Drops the role from its database. */
    public void dropRole(Connection connection, Role role) {
        // The command runs in the role's own database, not in one chosen by the caller.
        runChecked(connection.getDatabase(role.getDatabase()), new Document("dropRole", role.getName()));
    }

    /** Lets the role inherit the roles given. */
    public void grantRolesToRole(Connection connection, Role role, List<Role> roles) {
        // Each role given is sent as a {role, db} pair, so roles from other databases can be
        // inherited.
        runChecked(connection.getDatabase(role.getDatabase()), new Document("grantRolesToRole", role.getName())
                .append("roles", roleRefs(roles)));
    }

    /** Stops the role inheriting the roles given. */
    public void revokeRolesFromRole(Connection connection, Role role, List<Role> roles) {
        runChecked(connection.getDatabase(role.getDatabase()), new Document("revokeRolesFromRole", role.getName())
                .append("roles", roleRefs(roles)));
    }

    private static List<Document> roleRefs(List<Role> roles) {
        final List<Document> refs = new ArrayList<>();
        for (Role role : roles) {
            refs.add(roleRef(role));
        }
        return refs;
    }

    private static Document privilegeDoc(Privilege privilege) {
        final ResourcePattern pattern = privilege.getResource();
        final Document resource;
        // The cluster case is checked before anyResource. A privilege on database "sales",
        // collection "orders", with action "find" becomes {resource: {db: "sales", collection:
        // "orders"}, actions: ["find"]}.
        if (pattern.isCluster()) {
            resource = new Document("cluster", true);
        } else if (pattern.isAnyResource()) {
            resource = new Document("anyResource", true);
        } else {
            resource = new Document("db", pattern.getDatabase()).append("collection", pattern.getCollection());
        }
        // The actions are copied into a new list for the command.
        return new Document("resource", resource).append("actions", new ArrayList<>(privilege.getActions()));
    }

    /**
     * Creates an empty user-defined role (no privileges, no inherited roles).
     */
    void createRole(MongoDatabase database, String roleName) {
        // Empty arrays are sent because the createRole command needs both fields.
        runChecked(database, new Document("createRole", roleName)
                .append("privileges", new ArrayList<>())
                .append("roles", new ArrayList<>()));
    }

    /**
     * The shell command text that drops the user.
     */
    String dropUserCommand(Role user) {
        // Only the JSON text of the command is built here; nothing is sent to the server.
        return new Document("dropUser", user.getName()).toJson();
    }

    /**
     * The shell command text that revokes all roles of the user.
     */
    String revokeRoleCommand(Role user) {
        final List<Document> roles = new ArrayList<>();
        for (Role role : (List<Role>) user.getRoles()) {
            roles.add(roleRef(role));
        }
        // Lists every role the user holds, each as {role, db}, so running this text takes all of
        // them away.
        return new Document("revokeRolesFromUser", user.getName()).append("roles", roles).toJson();
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Runs the work on a background thread, records a failure on the callback and hands the
     * callback to the executor.
     */
    private static void run(DbTask work, AsyncTask callback, Executor callbackExecutor) {
        // The callback always runs, after success or failure; setError comes first, so the
        // callback sees the failure when it runs.
        BACKGROUND.execute(() -> {
            try {
                work.execute();
            } catch (Throwable e) {
                // Throwable is caught, so errors as well as exceptions reach the callback.
                Logger.warn(e, "Users and roles operation failed.");
                callback.setError(e);
            }
            // The executor decides which thread runs the callback, usually the UI thread through
            // Display::asyncExec.
            callbackExecutor.execute(callback::run);
        });
    }

    private static void runChecked(MongoDatabase database, Document command) {
        // User and role commands always go to the primary.
        checkOk(database.runCommand(command, ReadPreference.primary()));
    }

    private static void checkOk(Document reply) {
        if (!CommandResults.isOk(reply)) {
            // The message is the whole reply, so the server's error text reaches whoever catches
            // the exception.
            throw new IllegalArgumentException(reply.toJson());
        }
    }

    private static Document roleRef(Role role) {
        return new Document("role", role.getName()).append("db", role.getDatabase());
    }

    private static void appendUserFields(Document command, DbUser user) {
        final List<Document> roles = new ArrayList<>();
        for (Role role : (List<Role>) user.getRoles()) {
            roles.add(roleRef(role));
        }
        // The roles array is sent even when it is empty; with updateUser this replaces the user's
        // roles with exactly this list.
        command.append("roles", roles);
        // The user's "description" holds the password typed for it (never read back from the
        // server); without one, updateUser keeps the current password.
        if (user.getDescription() != null && !user.getDescription().isEmpty()) {
            command.append("pwd", user.getDescription());
        }
    }

    private static UserRegistry readUsers(MongoDatabase database) {
        // Lists the users defined in this database.
        final Document reply = database.runCommand(new Document("usersInfo", 1), ReadPreference.primary());
        checkOk(reply);
        final UserRegistry registry = new UserRegistry();
        for (Document doc : reply.getList("users", Document.class, List.of())) {
            final DbUser user = new DbUser(doc.getString("user"), doc.getString("db"));
            final List<Role> roles = new ArrayList<>();
            for (Document ref : doc.getList("roles", Document.class, List.of())) {
                // Each role is read as a {role, db} pair; a user without a roles array gets an
                // empty list.
                roles.add(new Role(ref.getString("role"), ref.getString("db")));
            }
            user.setRoles(roles);
            try {
                // The raw reply document is kept on the user; if it cannot be parsed, a warning is
                // logged and the user is still listed without it.
                user.setDocument(new JsonParser2().parse(doc.toJson(), false));
            } catch (Exception e) {
                Logger.warn(e, "Cannot read the document of user " + user.getName());
            }
            registry.addUser(user);
        }
        return registry;
    }

    private static Role toRole(Document doc) {
        final Role role = new Role(doc.getString("role"), doc.getString("db"));
        // A missing or false isBuiltin makes the role a user role.
        role.setRoleType(Boolean.TRUE.equals(doc.getBoolean("isBuiltin")) ? RoleType.BUILTIN : RoleType.USER);
        final List<Role> direct = new ArrayList<>();
        for (Document ref : doc.getList("roles", Document.class, List.of())) {
            direct.add(new Role(ref.getString("role"), ref.getString("db")));
        }
        // Direct roles, from "roles", go in through addRoles; the roles in "inheritedRoles" go
        // into the child-role collection.
        role.addRoles(direct);
        for (Document ref : doc.getList("inheritedRoles", Document.class, List.of())) {
            ((Collection<Role>) role.getChildRoles()).add(new Role(ref.getString("role"), ref.getString("db")));
        }
        // Direct privileges are set on the role, while "inheritedPrivileges" are added to its
        // grants collection.
        role.setPrivileges(toPrivileges(doc.getList("privileges", Document.class, List.of())));
        ((Collection<Privilege>) role.getGrants()).addAll(toPrivileges(doc.getList("inheritedPrivileges", Document.class, List.of())));
        return role;
    }

    private static List<Privilege> toPrivileges(List<Document> docs) {
        final List<Privilege> privileges = new ArrayList<>();
        for (Document doc : docs) {
            final Document resource = doc.get("resource", Document.class);
            final ResourcePattern pattern;
            // A privilege without a resource counts as any resource; here anyResource is checked
            // before cluster.
            if (resource == null || Boolean.TRUE.equals(resource.getBoolean("anyResource"))) {
                pattern = ResourcePattern.forAnyResource();
            } else if (Boolean.TRUE.equals(resource.getBoolean("cluster"))) {
                pattern = ResourcePattern.forCluster();
            } else {
                pattern = ResourcePattern.forCollection(resource.getString("db"), resource.getString("collection"));
            }
            final Privilege privilege = new Privilege(pattern);
            // A missing actions array gives an empty action list.
            privilege.setActions(new ArrayList<>(doc.getList("actions", String.class, List.of())));
            privileges.add(privilege);
        }
        return privileges;
    }
}

/*
 * Keeps users and roles in two in-memory maps keyed by "db.name" and answers the user and role
 * commands from them under one lock. Any other command gets null, so the caller passes it on. The
 * documents imitate MongoDB's, but credentials, the built-in roles and their privileges are
 * simpler than the server's.
 */
package standin.mongo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

/**
 * The user and role commands of MongoDB for the stand-in (createUser, updateUser, dropUser,
 * usersInfo, grantRolesToUser, revokeRolesFromUser, createRole, updateRole, dropRole, rolesInfo,
 * grantRolesToRole, revokeRolesFromRole, grantPrivilegesToRole, revokePrivilegesFromRole,
 * dropAllUsersFromDatabase, dropAllRolesFromDatabase). Users and roles are kept in the stand-in's
 * own store, one document per user or role shaped as MongoDB's admin.system.users and
 * admin.system.roles (passwords only as salted SHA-256 hashes); they are not put in the admin
 * database itself, which the in-memory server cannot list. The built-in roles exist in every
 * database (and the cluster-wide ones in admin). The stand-in does not authenticate: the data is
 * only read back by these commands.
 */
final class UserRoleCommands implements CommandHandler {

    private static final String ADMIN = "admin";
    private static final String USERS = "system.users";
    private static final String ROLES = "system.roles";

    private static final int BAD_VALUE = 2;
    private static final int USER_NOT_FOUND = 11;
    private static final int ROLE_NOT_FOUND = 31;
    private static final int ROLE_EXISTS = 51002;
    private static final int USER_EXISTS = 51003;

    /**
     * These action lists are a reduced set. MongoDB's built-in roles grant more actions than
     * listed here, some of them on particular system collections.
     */
    private static final List<String> READ = List.of("changeStream", "collStats", "dbHash", "dbStats", "find",
            "killCursors", "listCollections", "listIndexes", "listSearchIndexes");
    private static final List<String> WRITE = List.of("convertToCapped", "createCollection", "createIndex",
            "dropCollection", "dropIndex", "insert", "remove", "renameCollectionSameDB", "update");
    private static final List<String> DB_ADMIN = List.of("bypassDocumentValidation", "collMod", "collStats", "compact",
            "convertToCapped", "createCollection", "createIndex", "dbStats", "dropCollection", "dropDatabase",
            "dropIndex", "enableProfiler", "listCollections", "listIndexes", "reIndex", "renameCollectionSameDB",
            "validate");
    private static final List<String> USER_ADMIN = List.of("changeCustomData", "changePassword", "createRole",
            "createUser", "dropRole", "dropUser", "grantRole", "revokeRole", "viewRole", "viewUser");
    private static final List<String> CLUSTER_MONITOR = List.of("connPoolStats", "getCmdLineOpts", "getLog",
            "hostInfo", "listDatabases", "listSessions", "serverStatus", "top", "replSetGetStatus", "inprog");
    private static final List<String> CLUSTER_MANAGER = List.of("addShard", "enableSharding", "removeShard",
            "replSetConfigure", "replSetStateChange", "listShards");
    private static final List<String> HOST_MANAGER = List.of("killop", "killAnyCursor", "logRotate", "shutdown");

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Document>> store = Map.of(USERS, new LinkedHashMap<>(), ROLES,
            new LinkedHashMap<>());

    UserRoleCommands() {
    }

    @Override
    public Document handle(Channel channel, String database, String command, Document query) {
        String name = command.toLowerCase(Locale.ROOT);
        synchronized (this) {
            return switch (name) {
                case "createuser" -> createUser(database, query);
                case "updateuser" -> updateUser(database, query);
                case "dropuser" -> dropUser(database, query);
                case "dropallusersfromdatabase" -> dropAll(USERS, database);
                case "usersinfo" -> usersInfo(database, query);
                case "grantrolestouser" -> changeUserRoles(database, query, "grantRolesToUser", true);
                case "revokerolesfromuser" -> changeUserRoles(database, query, "revokeRolesFromUser", false);
                case "createrole" -> createRole(database, query);
                case "updaterole" -> updateRole(database, query);
                case "droprole" -> dropRole(database, query);
                case "dropallrolesfromdatabase" -> dropAll(ROLES, database);
                case "rolesinfo" -> rolesInfo(database, query);
                case "grantrolestorole" -> changeRoleRoles(database, query, "grantRolesToRole", true);
                case "revokerolesfromrole" -> changeRoleRoles(database, query, "revokeRolesFromRole", false);
                case "grantprivilegestorole" -> changeRolePrivileges(database, query, "grantPrivilegesToRole", true);
                case "revokeprivilegesfromrole" -> changeRolePrivileges(database, query, "revokePrivilegesFromRole", false);
                default -> null;
            };
        }
    }

    // ------------------------------------------------------------------------------------ users

    private Document createUser(String database, Document query) {
        String user = name(query, "createUser", "User name");
        if (find(USERS, database, user) != null) {
            throw new MongoServerError(USER_EXISTS, "User \"" + user + "@" + database + "\" already exists");
        }
        Object pwd = query.get("pwd");
        if (!"$external".equals(database) && !(pwd instanceof String password && !password.isEmpty())) {
            throw new MongoServerError(BAD_VALUE, "Must provide a 'pwd' field for all user documents, except those with '$external' as the user's source db");
        }
        Document doc = new Document("_id", database + "." + user)
                .append("userId", UUID.randomUUID())
                .append("user", user)
                .append("db", database)
                .append("roles", roleRefs(database, query.get("roles"), true));
        if (pwd instanceof String password) {
            doc.append("credentials", credentials(password));
        }
        doc.append("mechanisms", mechanisms(query));
        if (query.get("customData") instanceof Document custom) {
            doc.append("customData", custom);
        }
        collection(USERS).put((String) doc.get("_id"), doc);
        return ok();
    }

    private Document updateUser(String database, Document query) {
        String user = name(query, "updateUser", "User name");
        Document doc = requireUser(database, user);
        Document updated = doc.clone();
        if (query.containsKey("roles")) {
            updated.put("roles", roleRefs(database, query.get("roles"), true));
        }
        if (query.get("pwd") instanceof String password && !password.isEmpty()) {
            updated.put("credentials", credentials(password));
        }
        if (query.containsKey("mechanisms")) {
            updated.put("mechanisms", mechanisms(query));
        }
        if (query.get("customData") instanceof Document custom) {
            updated.put("customData", custom);
        }
        replace(USERS, doc, updated);
        return ok();
    }

    private Document dropUser(String database, Document query) {
        String user = name(query, "dropUser", "User name");
        collection(USERS).remove(requireUser(database, user).get("_id"));
        return ok();
    }

    private Document changeUserRoles(String database, Document query, String command, boolean grant) {
        String user = name(query, command, "User name");
        Document doc = requireUser(database, user);
        Document updated = doc.clone();
        updated.put("roles", changeRefs(asList(doc.get("roles")), roleRefs(database, query.get("roles"), grant), grant));
        replace(USERS, doc, updated);
        return ok();
    }

    private Document usersInfo(String database, Document query) {
        Object spec = query.get("usersInfo");
        boolean showCredentials = Boolean.TRUE.equals(query.get("showCredentials"));
        boolean showPrivileges = Boolean.TRUE.equals(query.get("showPrivileges"));
        List<Document> found = new ArrayList<>();
        if (spec instanceof Number || (spec instanceof Document d && Boolean.TRUE.equals(d.get("forAllDBs")))) {
            boolean allDbs = spec instanceof Document;
            for (Document doc : snapshot(USERS)) {
                if (allDbs || database.equals(doc.get("db"))) {
                    found.add(doc);
                }
            }
        } else {
            for (Object ref : spec instanceof List<?> list ? list : List.of(spec)) {
                String[] nameDb = nameAndDb(ref, database, "user");
                Document doc = find(USERS, nameDb[1], nameDb[0]);
                if (doc != null) {
                    found.add(doc);
                }
            }
        }
        List<Document> users = new ArrayList<>();
        for (Document doc : found) {
            Document out = new Document("_id", doc.get("_id")).append("userId", doc.get("userId"))
                    .append("user", doc.get("user")).append("db", doc.get("db")).append("roles", doc.get("roles"))
                    .append("mechanisms", doc.get("mechanisms"));
            if (doc.containsKey("customData")) {
                out.append("customData", doc.get("customData"));
            }
            if (showCredentials && doc.containsKey("credentials")) {
                out.append("credentials", doc.get("credentials"));
            }
            if (showPrivileges) {
                Set<String> inherited = closure(asList(doc.get("roles")));
                out.append("inheritedRoles", refsOf(inherited));
                out.append("inheritedPrivileges", privilegesOf(inherited));
            }
            users.add(out);
        }
        return ok().append("users", users);
    }

    private Document requireUser(String database, String user) {
        Document doc = find(USERS, database, user);
        if (doc == null) {
            throw new MongoServerError(USER_NOT_FOUND, "Could not find user \"" + user + "\" for db \"" + database + "\"");
        }
        return doc;
    }

    /**
     * MongoDB stores SCRAM-SHA-1 and SCRAM-SHA-256 credentials, each with an iteration count,
     * salt, stored key and server key. Here there is one SHA-256 entry with a 16-byte random salt
     * and a single hash of the salt followed by the UTF-8 password, which lacks the fields a SCRAM
     * exchange needs.
     */
    private Document credentials(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return new Document("SHA-256", new Document("salt", Base64.getEncoder().encodeToString(salt))
                .append("hash", hash(salt, password)));
    }

    private static String hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Given mechanism names are kept without any check, while MongoDB rejects names of mechanisms
     * it does not support.
     */
    private static List<Object> mechanisms(Document query) {
        if (query.get("mechanisms") instanceof List<?> list && !list.isEmpty()) {
            return new ArrayList<>(list);
        }
        return List.of("SCRAM-SHA-1", "SCRAM-SHA-256");
    }

    // ------------------------------------------------------------------------------------ roles

    private Document createRole(String database, Document query) {
        String role = name(query, "createRole", "Role name");
        if (isBuiltin(database, role) || find(ROLES, database, role) != null) {
            throw new MongoServerError(ROLE_EXISTS, "Role \"" + role + "@" + database + "\" already exists");
        }
        Document doc = new Document("_id", database + "." + role)
                .append("role", role)
                .append("db", database)
                .append("privileges", privileges(query.get("privileges")))
                .append("roles", roleRefs(database, query.get("roles"), true));
        collection(ROLES).put((String) doc.get("_id"), doc);
        return ok();
    }

    private Document updateRole(String database, Document query) {
        String role = name(query, "updateRole", "Role name");
        Document doc = requireRole(database, role);
        Document updated = doc.clone();
        if (query.containsKey("privileges")) {
            updated.put("privileges", privileges(query.get("privileges")));
        }
        if (query.containsKey("roles")) {
            updated.put("roles", roleRefs(database, query.get("roles"), true));
        }
        replace(ROLES, doc, updated);
        return ok();
    }

    private Document dropRole(String database, Document query) {
        String role = name(query, "dropRole", "Role name");
        Document doc = requireRole(database, role);
        collection(ROLES).remove(doc.get("_id"));
        // Users and roles holding the dropped role lose it, as in MongoDB.
        String key = database + "." + role;
        for (String coll : List.of(USERS, ROLES)) {
            for (Document holder : snapshot(coll)) {
                List<Document> refs = asList(holder.get("roles"));
                List<Document> kept = new ArrayList<>();
                for (Document ref : refs) {
                    if (!key.equals(ref.get("db") + "." + ref.get("role"))) {
                        kept.add(ref);
                    }
                }
                if (kept.size() != refs.size()) {
                    Document updated = holder.clone();
                    updated.put("roles", kept);
                    replace(coll, holder, updated);
                }
            }
        }
        return ok();
    }

    private Document changeRoleRoles(String database, Document query, String command, boolean grant) {
        String role = name(query, command, "Role name");
        Document doc = requireRole(database, role);
        Document updated = doc.clone();
        updated.put("roles", changeRefs(asList(doc.get("roles")), roleRefs(database, query.get("roles"), grant), grant));
        replace(ROLES, doc, updated);
        return ok();
    }

    private Document changeRolePrivileges(String database, Document query, String command, boolean grant) {
        String role = name(query, command, "Role name");
        Document doc = requireRole(database, role);
        List<Document> current = new ArrayList<>(asList(doc.get("privileges")));
        for (Document change : privileges(query.get("privileges"))) {
            Document existing = null;
            for (Document privilege : current) {
                if (privilege.get("resource").equals(change.get("resource"))) {
                    existing = privilege;
                }
            }
            Set<Object> actions = new LinkedHashSet<>(existing == null ? List.of() : asObjects(existing.get("actions")));
            if (grant) {
                actions.addAll(asObjects(change.get("actions")));
            } else {
                actions.removeAll(asObjects(change.get("actions")));
            }
            current.remove(existing);
            if (!actions.isEmpty()) {
                current.add(new Document("resource", change.get("resource")).append("actions", new ArrayList<>(actions)));
            }
        }
        Document updated = doc.clone();
        updated.put("privileges", current);
        replace(ROLES, doc, updated);
        return ok();
    }

    private Document rolesInfo(String database, Document query) {
        Object spec = query.get("rolesInfo");
        // asUserFragment is treated like true here, so the usual roles array comes back. MongoDB
        // answers that option with a single userFragment document instead.
        boolean showPrivileges = Boolean.TRUE.equals(query.get("showPrivileges"))
                || "asUserFragment".equals(query.get("showPrivileges"));
        boolean showBuiltin = Boolean.TRUE.equals(query.get("showBuiltinRoles"));
        List<String> keys = new ArrayList<>();
        if (spec instanceof Number) {
            for (Document doc : snapshot(ROLES)) {
                if (database.equals(doc.get("db"))) {
                    keys.add(doc.get("db") + "." + doc.get("role"));
                }
            }
            if (showBuiltin) {
                for (String builtin : builtinNames(database)) {
                    keys.add(database + "." + builtin);
                }
            }
        } else {
            for (Object ref : spec instanceof List<?> list ? list : List.of(spec)) {
                String[] nameDb = nameAndDb(ref, database, "role");
                if (isBuiltin(nameDb[1], nameDb[0]) || find(ROLES, nameDb[1], nameDb[0]) != null) {
                    keys.add(nameDb[1] + "." + nameDb[0]);
                }
            }
        }
        List<Document> roles = new ArrayList<>();
        for (String key : keys) {
            Document definition = definition(key);
            if (definition == null) {
                continue;
            }
            Document out = new Document("_id", key).append("role", definition.get("role")).append("db", definition.get("db"))
                    .append("isBuiltin", Boolean.TRUE.equals(definition.get("isBuiltin")))
                    .append("roles", definition.get("roles"));
            Set<String> inherited = closure(asList(definition.get("roles")));
            out.append("inheritedRoles", refsOf(inherited));
            if (showPrivileges) {
                out.append("privileges", definition.get("privileges"));
                Set<String> all = new LinkedHashSet<>(inherited);
                all.add(key);
                out.append("inheritedPrivileges", privilegesOf(all));
            }
            roles.add(out);
        }
        return ok().append("roles", roles);
    }

    private Document requireRole(String database, String role) {
        Document doc = find(ROLES, database, role);
        if (doc == null) {
            throw new MongoServerError(ROLE_NOT_FOUND, "Role \"" + role + "@" + database + "\" not found");
        }
        return doc;
    }

    // ------------------------------------------------------------------------------ built-ins

    private static List<String> builtinNames(String database) {
        // This list is shorter than MongoDB's, which also has built-in roles in admin such as
        // enableSharding and __system.
        List<String> names = new ArrayList<>(List.of("read", "readWrite", "dbAdmin", "dbOwner", "userAdmin"));
        if (ADMIN.equals(database)) {
            names.addAll(List.of("readAnyDatabase", "readWriteAnyDatabase", "dbAdminAnyDatabase",
                    "userAdminAnyDatabase", "clusterMonitor", "clusterManager", "hostManager", "clusterAdmin",
                    "backup", "restore", "root"));
        }
        return names;
    }

    private static boolean isBuiltin(String database, String role) {
        return builtinNames(database).contains(role);
    }

    /**
     * Each call builds a fresh definition. Database-wide resources use collection "" and the
     * AnyDatabase roles use db "", as in MongoDB. clusterAdmin, backup and restore carry far fewer
     * actions than MongoDB grants them.
     */
    private static Document builtin(String database, String role) {
        Document db = new Document("db", database).append("collection", "");
        Document any = new Document("db", "").append("collection", "");
        Document cluster = new Document("cluster", true);
        List<Document> privileges = new ArrayList<>();
        List<Document> roles = new ArrayList<>();
        switch (role) {
            case "read" -> privileges.add(privilege(db, READ));
            case "readWrite" -> privileges.add(privilege(db, union(READ, WRITE)));
            case "dbAdmin" -> privileges.add(privilege(db, DB_ADMIN));
            case "userAdmin" -> privileges.add(privilege(db, USER_ADMIN));
            case "dbOwner" -> roles.addAll(List.of(ref("readWrite", database), ref("dbAdmin", database), ref("userAdmin", database)));
            case "readAnyDatabase" -> privileges.add(privilege(any, READ));
            case "readWriteAnyDatabase" -> privileges.add(privilege(any, union(READ, WRITE)));
            case "dbAdminAnyDatabase" -> privileges.add(privilege(any, DB_ADMIN));
            case "userAdminAnyDatabase" -> privileges.add(privilege(any, USER_ADMIN));
            case "clusterMonitor" -> privileges.add(privilege(cluster, CLUSTER_MONITOR));
            case "clusterManager" -> privileges.add(privilege(cluster, CLUSTER_MANAGER));
            case "hostManager" -> privileges.add(privilege(cluster, HOST_MANAGER));
            case "clusterAdmin" -> {
                roles.addAll(List.of(ref("clusterManager", ADMIN), ref("clusterMonitor", ADMIN), ref("hostManager", ADMIN)));
                privileges.add(privilege(any, List.of("dropDatabase")));
            }
            case "backup" -> privileges.add(privilege(any, List.of("find", "listCollections", "listIndexes")));
            case "restore" -> privileges.add(privilege(any, union(WRITE, List.of("bypassDocumentValidation"))));
            case "root" -> roles.addAll(List.of(ref("readWriteAnyDatabase", ADMIN), ref("dbAdminAnyDatabase", ADMIN),
                    ref("userAdminAnyDatabase", ADMIN), ref("clusterAdmin", ADMIN), ref("backup", ADMIN),
                    ref("restore", ADMIN)));
            default -> {
                return null;
            }
        }
        return new Document("role", role).append("db", database).append("isBuiltin", true)
                .append("roles", roles).append("privileges", privileges);
    }

    private static List<Object> union(List<String> a, List<String> b) {
        Set<Object> all = new LinkedHashSet<>(a);
        all.addAll(b);
        return new ArrayList<>(all);
    }

    private static Document privilege(Document resource, List<?> actions) {
        return new Document("resource", resource).append("actions", new ArrayList<>(actions));
    }

    private static Document ref(String role, String db) {
        return new Document("role", role).append("db", db);
    }

    // ---------------------------------------------------------------------------------- helpers

    /** The definition of "db.role": built-in or user-defined; null when unknown. */
    private Document definition(String key) {
        int dot = key.indexOf('.');
        String db = key.substring(0, dot);
        String role = key.substring(dot + 1);
        Document builtin = builtin(db, role);
        if (builtin != null) {
            return builtin;
        }
        Document doc = find(ROLES, db, role);
        return doc == null ? null : doc.clone().append("isBuiltin", false);
    }

    /** Every role reached from the references, through the roles they inherit ("db.role" keys). */
    private Set<String> closure(List<Document> refs) {
        Set<String> seen = new LinkedHashSet<>();
        List<Document> pending = new ArrayList<>(refs);
        while (!pending.isEmpty()) {
            Document ref = pending.remove(0);
            String key = ref.get("db") + "." + ref.get("role");
            if (seen.add(key)) {
                Document definition = definition(key);
                if (definition != null) {
                    pending.addAll(asList(definition.get("roles")));
                }
            }
        }
        return seen;
    }

    private static List<Document> refsOf(Collection<String> keys) {
        List<Document> refs = new ArrayList<>();
        for (String key : keys) {
            int dot = key.indexOf('.');
            refs.add(ref(key.substring(dot + 1), key.substring(0, dot)));
        }
        return refs;
    }

    /** The privileges of the roles, actions merged per resource. */
    private List<Document> privilegesOf(Collection<String> keys) {
        Map<Document, Set<Object>> byResource = new LinkedHashMap<>();
        for (String key : keys) {
            Document definition = definition(key);
            if (definition == null) {
                continue;
            }
            for (Document privilege : asList(definition.get("privileges"))) {
                byResource.computeIfAbsent((Document) privilege.get("resource"), r -> new LinkedHashSet<>())
                        .addAll(asObjects(privilege.get("actions")));
            }
        }
        List<Document> result = new ArrayList<>();
        byResource.forEach((resource, actions) -> result.add(privilege(resource, new ArrayList<>(actions))));
        return result;
    }

    /**
     * Role references as {role, db}: a plain name means a role of this database. With check, every
     * role must exist.
     */
    private List<Document> roleRefs(String database, Object value, boolean check) {
        List<Document> refs = new ArrayList<>();
        if (value == null) {
            return refs;
        }
        if (!(value instanceof List<?> list)) {
            throw new MongoServerError(BAD_VALUE, "\"roles\" must be an array");
        }
        for (Object item : list) {
            String[] nameDb = nameAndDb(item, database, "role");
            if (check && !isBuiltin(nameDb[1], nameDb[0]) && find(ROLES, nameDb[1], nameDb[0]) == null) {
                throw new MongoServerError(ROLE_NOT_FOUND, "Could not find role: " + nameDb[0] + "@" + nameDb[1]);
            }
            refs.add(ref(nameDb[0], nameDb[1]));
        }
        return refs;
    }

    private static List<Document> changeRefs(List<Document> current, List<Document> change, boolean add) {
        List<Document> result = new ArrayList<>(current);
        for (Document ref : change) {
            result.removeIf(r -> r.get("role").equals(ref.get("role")) && r.get("db").equals(ref.get("db")));
            if (add) {
                result.add(ref);
            }
        }
        return result;
    }

    private static List<Document> privileges(Object value) {
        List<Document> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        if (!(value instanceof List<?> list)) {
            throw new MongoServerError(BAD_VALUE, "\"privileges\" must be an array");
        }
        // Only the shape of each privilege is checked. Action names are accepted as given, while
        // MongoDB rejects an unrecognized action string.
        for (Object item : list) {
            if (!(item instanceof Document privilege) || !(privilege.get("resource") instanceof Document resource)
                    || !(privilege.get("actions") instanceof List<?> actions)) {
                throw new MongoServerError(BAD_VALUE, "A privilege needs a resource document and an actions array");
            }
            boolean valid = Boolean.TRUE.equals(resource.get("cluster")) || Boolean.TRUE.equals(resource.get("anyResource"))
                    || (resource.get("db") instanceof String && resource.get("collection") instanceof String);
            if (!valid) {
                throw new MongoServerError(BAD_VALUE, "A resource needs db and collection, cluster or anyResource");
            }
            result.add(privilege(resource, actions));
        }
        return result;
    }

    /** {name, db} of a reference: a plain name (of the current database) or a {user|role, db} document. */
    private static String[] nameAndDb(Object ref, String database, String field) {
        if (ref instanceof String name) {
            return new String[] {name, database};
        }
        if (ref instanceof Document doc && doc.get(field) instanceof String name) {
            return new String[] {name, doc.get("db") instanceof String db ? db : database};
        }
        throw new MongoServerError(BAD_VALUE, "Invalid " + field + " reference: " + ref);
    }

    private static String name(Document query, String command, String what) {
        Object value = query.get(command);
        if (!(value instanceof String name) || name.isEmpty()) {
            throw new MongoServerError(BAD_VALUE, what + " must be a non-empty string");
        }
        return name;
    }

    /** The users or the roles, by "db.name". */
    private Map<String, Document> collection(String name) {
        return store.get(name);
    }

    private Document find(String coll, String database, String name) {
        String field = USERS.equals(coll) ? "user" : "role";
        for (Document doc : snapshot(coll)) {
            if (database.equals(doc.get("db")) && name.equals(doc.get(field))) {
                return doc;
            }
        }
        return null;
    }

    private List<Document> snapshot(String coll) {
        return new ArrayList<>(collection(coll).values());
    }

    private void replace(String coll, Document old, Document updated) {
        collection(coll).put((String) old.get("_id"), updated);
    }

    private Document dropAll(String coll, String database) {
        int removed = 0;
        for (Document doc : snapshot(coll)) {
            if (database.equals(doc.get("db"))) {
                collection(coll).remove(doc.get("_id"));
                removed++;
            }
        }
        return ok().append("n", removed);
    }

    @SuppressWarnings("unchecked")
    private static List<Document> asList(Object value) {
        return value instanceof List<?> list ? (List<Document>) list : List.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asObjects(Object value) {
        return value instanceof List<?> list ? (List<Object>) list : List.of();
    }

    private static Document ok() {
        return new Document("ok", 1.0);
    }
}

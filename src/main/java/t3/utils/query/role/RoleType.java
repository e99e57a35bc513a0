/*
 * Kind of a role: Role starts as UNKNOWN, and getRoleIcon shows USER roles differently.
 */
package t3.utils.query.role;

public enum RoleType {
    BUILTIN,
    USER,
    UNKNOWN;

    private RoleType() {
    }
}

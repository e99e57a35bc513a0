/*
 * Builds, once at class load, the ordinal-indexed table that Role.getRoleIcon switches on.
 */
package t3.utils.query.role;

// Maps RoleType ordinals to the case labels used in Role.getRoleIcon.
class RoleTypeSwitchMap {

   /**
    * Sized to the enum so every ordinal has a slot; a slot left at 0 reaches the default branch of
    * that switch.
    */
   static final int[] $SwitchMap$t3$utils$query$role$RoleType = new int[RoleType.values().length];


   static {
      try {
         $SwitchMap$t3$utils$query$role$RoleType[RoleType.USER.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$t3$utils$query$role$RoleType[RoleType.BUILTIN.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
         ;
      }

      try {
         $SwitchMap$t3$utils$query$role$RoleType[RoleType.UNKNOWN.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
         ;
      }

   }
}

package t3.tasks.ui;

/** SKEL-IMPORT */
public enum PermissionKind {
}

/*
 * Lists the shell notices a tab can raise: cut lines, a stalled or ended process, a pending
 * interrupt, and a replica set reached through SSH.
 */
package t3.eldanex.gui.notices;

/**
 * The notices a tab can show above its content; each kind is shown at most once at a time.
 */
public enum NoticeKind {
    SHELL_LINES_TRUNCATED,
    SHELL_PROCESS_SEEMS_FROZEN,
    SHELL_PROCESS_HAS_TERMINATED,
    SHELL_INTERRUPT_REQUESTED,
    SHELL_CONNECTED_TO_REPLICA_SET_VIA_SSH
}

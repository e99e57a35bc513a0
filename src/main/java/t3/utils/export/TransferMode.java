/*
 * Tells apart copies into the chosen target and copies into the source's own database.
 */
package t3.utils.export;

/**
 * How a collection copy is most likely meant: into the selected target (DEFAULT) or into the
 * source's own database under a new name (COPY_INTO_SELF, several sources or a collection onto itself).
 */
public enum TransferMode {
    DEFAULT,
    COPY_INTO_SELF
}

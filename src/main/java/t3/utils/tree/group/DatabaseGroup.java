package t3.utils.tree.group;

/** SKEL-IMPORT */
public class DatabaseGroup {
}

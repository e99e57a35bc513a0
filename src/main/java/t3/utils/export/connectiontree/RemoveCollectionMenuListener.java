package t3.utils.export.connectiontree;

/** SKEL-IMPORT */
public class RemoveCollectionMenuListener {
}

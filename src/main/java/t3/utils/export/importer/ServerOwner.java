package t3.utils.export.importer;

/** SKEL-IMPORT */
public abstract class ServerOwner {
}

package t3.utils.export;

/** SKEL-IMPORT */
public class ServerEntry {
}

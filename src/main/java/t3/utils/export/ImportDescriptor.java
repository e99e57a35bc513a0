package t3.utils.export;

/** SKEL-IMPORT */
public interface ImportDescriptor {
}

package t3.utils.export.tasks;

/** SKEL-IMPORT */
public interface ImportTask {
}

package t3.tasks.ui;

/** SKEL-IMPORT */
public interface TaskHost {
}

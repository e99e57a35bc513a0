package task.model;

/** SKEL-IMPORT */
public class TargetComparator {
}

package t3.jobs;

/** SKEL-IMPORT */
public class JobRegistry {
}

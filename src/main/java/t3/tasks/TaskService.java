package t3.tasks;

/** SKEL-IMPORT */
public class TaskService {
}

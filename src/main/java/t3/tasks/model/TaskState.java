package t3.tasks.model;

/** TODO */
public class TaskState {
}

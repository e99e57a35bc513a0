package t3.tasks;

/** TODO */
public class ReschemaJob {
}

package t3.utils.jobs;

/** TODO */
public class JobRunner {
}

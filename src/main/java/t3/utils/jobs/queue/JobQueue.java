package t3.utils.jobs.queue;

/** TODO */
public class JobQueue {
}

package task.model;

/** TODO */
public class DataMaskingJob {
}

package t3.utils.transfer.pipeline.runner;

/** SKEL-IMPORT */
public class PreviewRunner {
}

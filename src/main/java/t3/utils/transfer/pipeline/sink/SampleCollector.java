package t3.utils.transfer.pipeline.sink;

/** SKEL-IMPORT */
public class SampleCollector {
}

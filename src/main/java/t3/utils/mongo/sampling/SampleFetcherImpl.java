package t3.utils.mongo.sampling;

/** TODO */
public class SampleFetcherImpl {
}

package t3.utils.query.builder;

/** SKEL-IMPORT */
public class SampleQueries {
}

package t3.utils.query.model;

/** TODO */
public class QueryExplanation {
}

package t3.eldanex.mongodb.query.builder;

/** TODO */
public class VisualQueryBuilder {
}

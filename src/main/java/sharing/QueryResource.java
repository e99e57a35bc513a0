package sharing;

/** TODO */
public class QueryResource {
}

package t3.utils.nodes;

/** TODO */
public class DocumentLocation {
}

package t3.utils.j;

/** TODO */
public class DatabaseChildNode {
}

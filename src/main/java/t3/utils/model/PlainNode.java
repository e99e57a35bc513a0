package t3.utils.model;

/** TODO */
public class PlainNode {
}

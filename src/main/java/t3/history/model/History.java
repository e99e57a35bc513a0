package t3.history.model;

/** TODO */
public class History {
}

package t3.eldanex.gui.queries;

/** TODO */
public class SavedQuery {
}

package t3.eldanex.gui.bookmark;

/**
 * Implemented by views that must reload their content when refresh is called.
 */
public interface QueryEditor {
	void refresh();

	/** Opens the saved queries to load one into the view (File > Load query). */
	void loadQuery();

}

package t3.eldanex.gui.data.tabs;

/** TODO */
public interface DataTabHandle {
}

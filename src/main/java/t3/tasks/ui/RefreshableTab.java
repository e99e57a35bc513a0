package t3.tasks.ui;

/** TODO */
public interface RefreshableTab {
}

/*
 * A single callback that a tab implements to show its saved task again after a change.
 */
package t3.tasks.ui;

/**
 * A task editor tab that shows a saved task; told when the task changed elsewhere (renamed, edited,
 * run) so it can show the new state.
 */
public interface RefreshableTab {

    void onChanged();
}

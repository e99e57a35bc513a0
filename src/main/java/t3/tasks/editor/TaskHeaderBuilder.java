/*
 * Collects the title, button-text flag and contributor, and passes them to the TaskHeader
 * constructor in create; the self-typed parameter lets subclass setters chain and still return the
 * subclass.
 */
package t3.tasks.editor;

import org.eclipse.swt.widgets.Composite;

/**
 * Builds the {@link TaskHeader} of a task editor tab.
 *
 * @param <B> the builder type its setters return
 */
@SuppressWarnings("unchecked")
public class TaskHeaderBuilder<B extends TaskHeaderBuilder<B>> {

    String title;
    /**
     * True means the toolbar items show their text next to the icon.
     */
    boolean buttons = true;
    TaskHeader.Contributor contributor;

    /** The usual header: text on the buttons, the task kind as title. */
    public B standard() {
        buttons = true;
        return (B) this;
    }

    /** The title shown before the task's name; the task kind when not set. */
    public B title(String title) {
        this.title = title;
        return (B) this;
    }

    public B actions(TaskHeader.Contributor contributor) {
        this.contributor = contributor;
        return (B) this;
    }

    public TaskHeader create(Composite parent, int style, TaskEditorSupport support) {
        // A null title falls back to the support's feature name.
        return new TaskHeader(parent, style, support, title != null ? title : support.getFeatureName(), buttons,
                contributor);
    }
}

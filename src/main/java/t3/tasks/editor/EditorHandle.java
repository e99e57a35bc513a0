/*
 * Adds a Connect action to the editor support. The runnable comes from the builder's onConnect,
 * and connect does nothing when none was set.
 */
package t3.tasks.editor;

/**
 * The Run/Save support of a task editor that also adds connections to the task (its header's Connect button).
 */
public class EditorHandle extends TaskEditorSupport {

    private final Runnable onConnect;

    EditorHandle(TaskEditorBuilder builder) {
        super(builder);
        this.onConnect = builder.onConnect;
    }

    /** The name of the saved task being edited; null while it was never saved. */
    public String getName() {
        return getTaskName();
    }

    /** Lets the user pick a connection to add to the task. */
    public void connect() {
        if (onConnect != null) {
            onConnect.run();
        }
    }
}

package t3.tasks.editor;

/** SKEL-IMPORT */
public class UnsavedTaskHandler {
}

/*
 * One callback interface serves JsonTextEditor in two roles: as the host given to the constructor
 * and as the listeners registered later. What onChanged's flag means depends on the role.
 */
package t3.utils.editor.text;

/**
 * Hears about a text editor: as the editor's host (given to its constructor), it names the editor and is told
 * when the editor's options changed, so that it can rebuild it; as a listener (addEditorListener), it is told
 * when the text becomes dirty or clean again.
 */
public interface EditorHost {

    /** The name the editor's options are kept under. */
    default String getEditorName() {
        // Defaults to the implementing class's simple name, so two hosts of the same class share
        // one name.
        return getClass().getSimpleName();
    }

    /** For a host: the editor's options changed; for a listener: the text became dirty (true) or clean. */
    void onChanged(boolean changed);
}

package t3.eldanex.gui.script;

/**
 * Marks an editor of a mongo shell script: an AI helper answer changes its script.
 */
public interface ScriptEditor {
}

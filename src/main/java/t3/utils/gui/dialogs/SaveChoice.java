/*
 * Four outcomes of a save prompt: query, file, no save, or cancel.
 */
package t3.utils.gui.dialogs;

public enum SaveChoice {
	SAVE_AS_QUERY,
	SAVE_AS_FILE,
	DO_NOT_SAVE,
	CANCEL
}

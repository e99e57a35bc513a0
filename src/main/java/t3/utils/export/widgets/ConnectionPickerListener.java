/*
 * Callbacks for a connection line: one for picking a connection and one for clearing it.
 */
package t3.utils.export.widgets;

/**
 * What a connection line does when the user asks to pick a connection or to clear it.
 */
public interface ConnectionPickerListener {

    void onPick();

    void onClear();
}

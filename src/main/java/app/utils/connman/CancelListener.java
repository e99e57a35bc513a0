/*
 * Single-method interface, so a lambda or method reference can serve as the cancel handler.
 */
package app.utils.connman;

/**
 * Told when the user cancels a running operation from its progress dialog.
 */
@FunctionalInterface
public interface CancelListener {

    void onCancel();
}

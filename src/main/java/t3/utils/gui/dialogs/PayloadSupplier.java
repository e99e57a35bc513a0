/*
 * Single-method interface, so a lambda can supply the context lazily.
 */
package t3.utils.gui.dialogs;

/**
 * Supplies the AI helper context for an error dialog; called only when the AI helper is enabled.
 */
@FunctionalInterface
public interface PayloadSupplier {

    AiHelperPayload payload();
}

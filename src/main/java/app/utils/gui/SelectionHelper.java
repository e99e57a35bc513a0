package app.utils.gui;

/**
 * Owner of the {@link SelectionConsumerAdapter}s that hand selection events to consumers.
 */
class SelectionHelper {
}

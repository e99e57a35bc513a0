package t3.utils.gui.dialogs;

import java.util.function.Supplier;

/**
 * An error to show: the message, its cause and where it came from.
 */
public record ErrorDetails(String message, Throwable cause, Supplier<ErrorSource> source) {
}

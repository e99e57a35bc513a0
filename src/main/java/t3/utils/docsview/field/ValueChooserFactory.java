/*
 * Maps a field type to a ValueChooser. It returns null for a null type and for types that carry no
 * scalar value to pick, so callers must check for null before opening.
 */
package t3.utils.docsview.field;

import org.eclipse.swt.widgets.Shell;

import app.utils.document.FieldType;
import t3.capture.CaptureOptions;

/**
 * Creates the value chooser of a field type.
 */
public final class ValueChooserFactory {

    private ValueChooserFactory() {
    }

    /**
     * @param options the capture settings of the edit the value is chosen for
     * @return the chooser, or null for types without a value to choose (null, objects, arrays)
     */
    public static ValueChooser create(FieldType type, Shell shell, CaptureOptions options) {
        // This guard is needed because switching on a null enum throws.
        if (type == null) {
            return null;
        }
        return switch (type) {
            case NULL, UNDEFINED, MIN_KEY, MAX_KEY, OBJECT, ARRAY, DOCUMENT, UNKNOWN -> null;
            default -> new ValueChooser(shell, type);
        };
    }
}

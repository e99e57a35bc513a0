/*
 * Holds mutable capture switches for delete, update, insert, field-update and array captures, plus
 * an optional override value. Each is kept in a volatile field, so a write on one thread is
 * visible to readers on another. createDefaults turns every switch off and clears the override.
 * DataCapture.startIfEnabled reads the override, when present, in place of the settings-based
 * update or delete choice.
 */
package t3.capture;

import java.util.Optional;

public class CaptureOptions {

    private volatile boolean deleteEnabled;
    private volatile boolean updateEnabled;

    private volatile boolean insertEnabled;

    private volatile boolean fieldUpdateEnabled;
    private volatile boolean arrayEnabled;

    /**
     * Empty means no override; when set, it holds the Boolean given to setOverrideValue, which the
     * capture decision uses ahead of the configured update and delete flags.
     */
    private volatile Optional overrideValue;

    public CaptureOptions() {
        this.overrideValue = Optional.empty();
    }

    /**
     * The switches are already false after construction; the explicit setters only spell out the
     * default state.
     */
    public static CaptureOptions createDefaults() {
        var options = new CaptureOptions();
        options.setDeleteEnabled(false);
        options.setUpdateEnabled(false);
        options.setArrayEnabled(false);
        options.setFieldUpdateEnabled(false);
        options.setInsertEnabled(false);
        options.clearOverrideValue();
        return options;
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
    }

    public void setUpdateEnabled(boolean updateEnabled) {
        this.updateEnabled = updateEnabled;
    }

    public void setFieldUpdateEnabled(boolean fieldUpdateEnabled) {
        this.fieldUpdateEnabled = fieldUpdateEnabled;
    }

    public void setArrayEnabled(boolean arrayEnabled) {
        this.arrayEnabled = arrayEnabled;
    }

    public boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    public boolean isUpdateEnabled() {
        return updateEnabled;
    }

    public boolean isArrayEnabled() {
        return arrayEnabled;
    }

    public boolean isFieldUpdateEnabled() {
        return fieldUpdateEnabled;
    }

    public Optional getOverrideValue() {
        return overrideValue;
    }

    public void setOverrideValue(boolean value) {
        this.overrideValue = Optional.of(value);
    }

    public void clearOverrideValue() {
        this.overrideValue = Optional.empty();
    }

    public boolean isInsertEnabled() {
        return insertEnabled;
    }

    public void setInsertEnabled(boolean insertEnabled) {
        this.insertEnabled = insertEnabled;
    }
}

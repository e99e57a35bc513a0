package t3.utils.export.widgets;

/** SKEL-IMPORT */
public interface ConnectionPickerListener {
}

package t3.eldanex.gui.datamasking.datamaskinggui.dialog;

/** SKEL-IMPORT */
public class MaskingEditorDialog {
}

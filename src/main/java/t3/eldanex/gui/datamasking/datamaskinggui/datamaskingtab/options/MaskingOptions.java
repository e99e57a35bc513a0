package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.options;

/** SKEL-IMPORT */
public class MaskingOptions {
}

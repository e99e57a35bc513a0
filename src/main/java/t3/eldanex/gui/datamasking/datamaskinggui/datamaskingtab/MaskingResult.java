package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** SKEL-IMPORT */
public class MaskingResult {
}

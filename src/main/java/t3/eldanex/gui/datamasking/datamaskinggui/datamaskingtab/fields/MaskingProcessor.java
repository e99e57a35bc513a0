package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.fields;

/** SKEL-IMPORT */
public class MaskingProcessor {
}

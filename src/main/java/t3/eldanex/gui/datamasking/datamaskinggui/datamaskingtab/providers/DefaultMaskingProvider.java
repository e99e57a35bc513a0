package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers;

/** SKEL-IMPORT */
public class DefaultMaskingProvider {
}

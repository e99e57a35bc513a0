package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** TODO */
public class DataMaskingTab {
}

package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

public class TabState {
}

/*
 * Gives access to the TabState behind a masking view.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * A view of one data masking unit.
 */
public interface TabContext {

    TabState getTabState();
}

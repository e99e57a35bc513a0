package t3.eldanex.gui.menus;

import org.eclipse.swt.widgets.Menu;

/**
 * Something that adds its own items to a context menu when the menu is shown.
 */
public interface ContextMenuContribution {

    /**
     * Adds the items to the menu.
     *
     * @param menu the menu being shown
     * @param info the text registered with the contribution (for example a hint to show)
     */
    void contribute(Menu menu, String info);
}

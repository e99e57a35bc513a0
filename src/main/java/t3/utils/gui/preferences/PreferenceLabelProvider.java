/*
 * Labels tree elements: a SettingsNode by its name, anything else by String.valueOf, so null shows
 * as "null".
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.gui.settings.tree.SettingsNode;

/**
 * Shows a node of the preferences tree by its title.
 */
class PreferenceLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return element instanceof SettingsNode node ? node.getName() : String.valueOf(element);
    }
}

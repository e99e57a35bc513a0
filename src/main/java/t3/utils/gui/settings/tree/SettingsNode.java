/*
 * Holds a feature, its page and a list of child nodes, which SettingsTree walks for lookups,
 * searches and paths. Identity rests on the feature alone, so two node objects for the same
 * feature are equal and share one keyword entry in SettingsTree's map.
 */
package t3.utils.gui.settings.tree;

import java.util.ArrayList;
import java.util.List;

import t3.utils.gui.preferences.BasePage;

/**
 * A node of the preferences tree: the page it shows, its title (from its feature) and its child
 * nodes. Two nodes are equal when they stand for the same feature. The children list is the one
 * given, so a parent page that lists its children sees nodes added or removed later.
 */
public class SettingsNode {

    private final LicenseDialogFeature feature;
    private final BasePage page;
    private final List<SettingsNode> children;

    public SettingsNode(LicenseDialogFeature feature, BasePage page) {
        this(feature, page, new ArrayList<>());
    }

    /**
     * The list is stored as given, not copied, so children added or removed later through any
     * holder of the list are seen by everyone who holds it.
     */
    public SettingsNode(LicenseDialogFeature feature, BasePage page, List<SettingsNode> children) {
        this.feature = feature;
        this.page = page;
        this.children = children;
    }

    public LicenseDialogFeature getFeature() {
        return feature;
    }

    public String getName() {
        return feature.getLabel();
    }

    public BasePage getPage() {
        return page;
    }

    public List<SettingsNode> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object other) {
        // Features are enum constants, so == compares them exactly; the page and the children play
        // no part.
        return other instanceof SettingsNode node && node.feature == feature;
    }

    @Override
    public int hashCode() {
        // Hashes the feature alone, to stay consistent with equals.
        return feature.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}

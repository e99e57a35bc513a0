/*
 * Keeps two header labels in step with the shown settings node: the node's name in the JFace
 * header font, and its ancestors' names joined by a right-pointing angle quote. setNode is the
 * only way to update them. It takes the path from the dialog's settings model, so without a
 * PreferencesDialog container or a model only the title shows.
 */
package t3.utils.gui.preferences;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.settings.tree.SettingsNode;

/**
 * The header of the preferences editor area: the path to the page shown ("Appearance &amp;
 * Behavior › Colors") in a small font above its title in a large one.
 */
public class PageHeader {

    private final PreferenceContainer container;
    private final Label pathLabel;
    private final Label titleLabel;
    private SettingsNode node;

    public PageHeader(PreferenceContainer container, Composite parent) {
        this.container = container;
        pathLabel = new Label(parent, SWT.NONE);
        pathLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        titleLabel = new Label(parent, SWT.NONE);
        titleLabel.setFont(JFaceResources.getHeaderFont());
        titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /** Shows the node's title and the path of its ancestors. */
    public void setNode(SettingsNode node) {
        this.node = node;
        // The node is remembered even after the labels are disposed, so getNode stays current.
        if (titleLabel.isDisposed()) {
            return;
        }
        titleLabel.setText(node == null ? "" : node.getName());
        String path = "";
        if (node != null && container instanceof PreferencesDialog dialog && dialog.settingsModel != null) {
            List<SettingsNode> nodes = dialog.settingsModel.pathTo(node);
            // The last element of pathTo is the node itself and is dropped; for example
            // [Appearance, Colors] gives "Appearance", and a root node gives an empty path.
            if (nodes.size() > 1) {
                path = nodes.subList(0, nodes.size() - 1).stream().map(SettingsNode::getName)
                        .collect(Collectors.joining(" \u203A "));
            }
        }
        pathLabel.setText(path);
        // The parent is laid out again because the new texts change the labels' preferred widths.
        titleLabel.getParent().layout(true, true);
    }

    public SettingsNode getNode() {
        return node;
    }
}

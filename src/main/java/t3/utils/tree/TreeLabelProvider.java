/*
 * Supplies the text and icon of each connection tree node to a JFace viewer. getStyledText builds
 * the label, getText reuses its plain string so both forms always agree, and getImage picks an
 * icon by node type.
 */
package t3.utils.tree;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * Names and icons of connection tree nodes: connections with their address, databases with their collection count,
 * collections.
 */
public class TreeLabelProvider extends LabelProvider implements IStyledLabelProvider {

    @Override
    public StyledString getStyledText(Object element) {
        // A project's name is followed, in the grey qualifier style, by its connection's address;
        // without a connection the name stands alone.
        if (element instanceof ProjectNode project) {
            StyledString text = new StyledString(project.getName());
            if (project.getConnection() != null) {
                text.append(" " + project.getConnection().getAddress(), StyledString.QUALIFIER_STYLER);
            }
            return text;
        }
        if (element instanceof ContainerNode database) {
            return database.getStyledName();
        }
        // Any other element, including null, is shown through String.valueOf, so a null element
        // gives the text "null".
        return new StyledString(String.valueOf(element));
    }

    @Override
    public String getText(Object element) {
        return getStyledText(element).getString();
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof ProjectNode) {
            return IconRegistry.get(IconKey.Server);
        }
        if (element instanceof ContainerNode) {
            return IconRegistry.get(IconKey.Database);
        }
        if (element instanceof CollectionTarget) {
            return IconRegistry.get(IconKey.Collection);
        }
        // Elements of any other type get no icon.
        return null;
    }
}

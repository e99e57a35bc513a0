/*
 * A JFace LabelProvider base in which subclasses supply only getStyledText; getText derives the
 * plain text from it, so the plain and styled labels of an element show the same characters.
 */
package t3.utils.swt;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;

/**
 * Base of label providers that give a styled text per element, for DelegatingStyledCellLabelProvider columns; the
 * plain text is the styled text's string.
 */
public abstract class StyledLabelProvider extends LabelProvider implements IStyledLabelProvider {

    @Override
    public abstract StyledString getStyledText(Object element);

    @Override
    public String getText(Object element) {
        StyledString styled = getStyledText(element);
        // A null styled text becomes an empty string, so getText never returns null.
        return styled == null ? "" : styled.getString();
    }
}

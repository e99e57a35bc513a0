/*
 * Lets subclasses supply only the styled text of an element; the plain text a viewer asks for is
 * always derived from it, so both agree.
 */
package app.utils.swt;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;

/**
 * Base of label providers that give styled text (for a DelegatingStyledCellLabelProvider); the plain text is
 * the styled text without its styles.
 */
public abstract class StyledLabelBase extends LabelProvider implements IStyledLabelProvider {

    @Override
    public abstract StyledString getStyledText(Object element);

    @Override
    public String getText(Object element) {
        StyledString text = getStyledText(element);
        // A null styled text gives an empty string, so the plain text is never null.
        return text == null ? "" : text.getString();
    }
}

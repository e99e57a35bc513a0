/*
 * Styles the name column of the SharedFolderAccessViewer. A member shows its display name,
 * followed by an invited suffix in decoration style while the invitation is pending. Other
 * elements use the wrapped provider.
 */
package elderex.access.ui;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;

/**
 * The name column of the access table: a member's display name, marked while the invitation is
 * pending.
 */
class UserNameLabelProvider extends DelegatingStyledCellLabelProvider {

    final SharedFolderAccessViewer viewer;

    UserNameLabelProvider(SharedFolderAccessViewer viewer, IStyledLabelProvider wrap) {
        super(wrap);
        this.viewer = viewer;
    }

    @Override
    protected StyledString getStyledText(Object element) {
        if (!(element instanceof SharedFolderUser user)) {
            return super.getStyledText(element);
        }
        StyledString text = new StyledString(user.getDisplayName());
        if (user.isPending()) {
            // The leading space is left out when the display name is empty, so the cell reads
            // "(invited)" rather than " (invited)".
            text.append(text.length() == 0 ? "(invited)" : " (invited)", StyledString.DECORATIONS_STYLER);
        }
        return text;
    }
}

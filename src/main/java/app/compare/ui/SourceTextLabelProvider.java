/*
 * Shows a diff row's source record display text as an unstyled StyledString. The element must be a
 * TreeDiffRow.
 */
package app.compare.ui;

import org.eclipse.jface.viewers.StyledString;

import app.diff.row.TreeDiffRow;

class SourceTextLabelProvider extends t3.utils.swt.StyledLabelProvider {

    SourceTextLabelProvider(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    public StyledString getStyledText(final Object element) {
        return new StyledString(((TreeDiffRow)element).getSourceRecord().getDisplayText());
    }

}

/*
 * Column label provider that shows every cell blank: empty text and no image for any element.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

final class EmptyLabelProvider extends ColumnLabelProvider
{
    @Override
    public String getText(Object element) {
        return "";
    }

    @Override
    public Image getImage(Object element) {
        return null;
    }
}

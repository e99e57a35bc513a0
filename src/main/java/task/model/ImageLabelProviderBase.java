/*
 * Lets image-only columns reuse ColumnLabelProvider while suppressing its text; subclasses supply
 * the image.
 */
package task.model;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * A column label provider that shows only an image: the text of every element is empty.
 */
abstract class ImageLabelProviderBase extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return "";
    }
}

/*
 * Label provider whose image for each element comes from the given TaskTree. Every element must be
 * a ManagedJob, or the cast fails.
 */
package task.model;

import org.eclipse.swt.graphics.Image;

class TaskImageLabelProvider extends ImageLabelProviderBase {
    final TaskTree imageProvider;

    TaskImageLabelProvider(TaskTree imageProvider) {
        this.imageProvider = imageProvider;
    }

    @Override
    public Image getImage(Object element) {
        return imageProvider.getImageFor((ManagedJob) element);
    }
}

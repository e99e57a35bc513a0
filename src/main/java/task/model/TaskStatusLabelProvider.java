/*
 * Status column that shows a job's license tier. When the running edition lacks task scheduling,
 * it adds a warning icon and a tooltip naming the editions that have it. Jobs with no tier show no
 * text, icon or tooltip.
 */
package task.model;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import app.utils.AppRuntime;
import app.utils.Edition;
import app.utils.Feature;
import app.utils.Localizer;

class TaskStatusLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        LicenseTier tier = ((ManagedJob) element).getLicenseTier();
        // Label and description are joined by one space, then the first letter is capitalized. For
        // example, "daily" and "at nine" give "Daily at nine". A null tier gives an empty string.
        return StringUtils.capitalize(tier != null ? String.format("%s %s", tier.getLabel(), tier.getDescription()) : "");
    }

    @Override
    public Image getImage(Object element) {
        if (((ManagedJob) element).getLicenseTier() == null) {
            return null;
        }

        if (!AppRuntime.hasFeature(Feature.TASK_SCHEDULING)) {
            return TaskTree.SCHEDULE_WARNING_ICON;
        }

        return null;
    }

    @Override
    public String getToolTipText(Object element) {
        if (((ManagedJob) element).getLicenseTier() == null) {
            return null;
        }

        if (!AppRuntime.hasFeature(Feature.TASK_SCHEDULING)) {
            // Edition names are joined by Localizer.joinWithOr, using each edition's full display
            // string.
            return Feature.TASK_SCHEDULING.getFeature()
                    + " is only available in "
                    + Localizer.joinWithOr(
                    Feature.TASK_SCHEDULING.getEnablingEditions(),
                    (Function<Edition, String>) Edition::getFullAppDisplayString)
                    + ".\n\nThe task will no longer run on the saved schedule. However, the task can still be executed manually.";
        }

        return null;
    }
}

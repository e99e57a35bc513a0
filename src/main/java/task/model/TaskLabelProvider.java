/*
 * Column label provider for the task list. Every element is cast to ManagedJob, whose icon key,
 * name and description give the image, text and tooltip. TitledJob elements get the main
 * dialog-title font.
 */
package task.model;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.SwtUtils;

class TaskLabelProvider extends ColumnLabelProvider {

    private static final Image LOCAL_FOLDER_ICON = IconRegistry.getImage(IconKey.LocalFolder);
    private static final Image OPEN_CONNECTIONS_FOLDER_ICON = IconRegistry.getImage(IconKey.OpenConnectionsTreeFolder);
    private static final Image IMPORT_ICON = IconRegistry.getImage(IconKey.TaskImport);
    private static final Image EXPORT_ICON = IconRegistry.getImage(IconKey.TaskExport);
    private static final Image MASKING_ICON = IconRegistry.getImage(IconKey.DataMasking);
    private static final Image INTELLI_SHELL_ICON = IconRegistry.getImage(IconKey.IntelliShell);
    private static final Image DCS_ICON = IconRegistry.getImage(IconKey.DCS);
    private static final Image RESCHEMA_ICON = IconRegistry.getImage(IconKey.Reschema);
    private static final Image SQL_MIGRATION_ICON = IconRegistry.getImage(IconKey.SQLMigration);

    @Override
    public Image getImage(Object element) {
        // A job without an icon key shows no image. The key is looked up in IconRegistry on each
        // call rather than using the cached images above.
        IconKey icon = ((ManagedJob) element).getIcon();
        return icon == null ? null : IconRegistry.getImage(icon);
    }

    @Override
    public String getText(Object element) {
        return ((ManagedJob) element).getName();
    }

    @Override
    public String getToolTipText(Object element) {
        // The tooltip is the full job description, which can span several lines, as for a Data
        // Compare job.
        return ((ManagedJob) element).getDescription();
    }

    @Override
    public Font getFont(Object element) {
        if (element instanceof TitledJob) {
            // The font comes from FontSettings for the current display on each call.
            return FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, SwtUtils.getDisplay());
        }
        // Elements that are not TitledJob use the column's default font.
        return super.getFont(element);
    }
}

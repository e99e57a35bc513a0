/*
 * Holds the widgets and handlers of one export dialog together with four availability checks; each
 * check is a Supplier that reports false by default, so a scope stays unavailable until a factory
 * replaces its supplier.
 */
package t3.utils.export.options;

import java.util.function.Supplier;

import t3.utils.export.core.ExportAction;
import t3.utils.export.core.ExportFeatureGroup;
import t3.utils.export.core.SelectionHandler;
import t3.utils.export.core.TaskPanelBase;

public class ExportAvailability {
    public TaskPanelBase taskPanel;
    public ExportFeatureGroup featureGroup;
    public ExportAction exportAction;
    public SelectionHandler selectionListener;
    public Supplier entireCollectionAvailable = () -> false;
    public Supplier queryAvailable = () -> false;
    public Supplier cursorAvailable = () -> false;
    public Supplier selectedDocsAvailable = () -> false;
}

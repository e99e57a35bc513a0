/*
 * Maps a collection node to a TaskPanelBase triple of connection id, database and name; every
 * other element yields null.
 */
package t3.utils.export.sources;

import t3.utils.export.source.ExportSource;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.ProjectNode;

/**
 * Finds the export source a node of the connection tree stands for.
 */
public final class ExportResolver {
    private ExportResolver() {
    }

    /** The collection (or view) of a collection node on its connection; null for other nodes. */
    public static ExportSource resolve(Object element) {
        if (element instanceof CollectionNode node) {
            ProjectNode project = node.getProject();
            // Without a project or its connection there is no id to store, so nothing is resolved.
            if (project == null || project.getConnection() == null) {
                return null;
            }
            return new TaskPanelBase(project.getConnection().getId(), node.getDatabaseName(), node.getName());
        }
        return null;
    }
}

/*
 * Column viewer activation strategy that rejects every activation event, so cell editors on the
 * viewer it is installed on never open.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;

class NoEditActivationStrategy extends ColumnViewerEditorActivationStrategy {

    final HoverCanvas owner;

    NoEditActivationStrategy(HoverCanvas owner, ColumnViewer viewer) {
        super(viewer);
        this.owner = owner;
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        return false; // editing disabled
    }
}

/*
 * Lists shared-folder invitations in a tree with two extra columns that accept or decline them.
 * Each column gets a label provider showing its icon and an editing support built with the
 * matching InvitationService action as a Consumer. The list is loaded from InvitationService once
 * in the constructor and again on every refreshInvitations call, which replaces the whole input.
 */
package elderex.access.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

import t3.sharing.Invitation;
import t3.sharing.team.InvitationService;
import app.utils.ClearAllListener;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.jface.WrappedLabelProvider;
import t3.utils.swt.SwtUtils;

/**
 * Viewer for showing invitations {@link ResultsPanel2}.
 * Has a column for accepting and for declining the invitation.
 */
public class InvitationsViewer extends ClearAllListener {

    protected TreeViewerColumn acceptColumn;
    protected TreeViewerColumn declineColumn;
    final Image acceptIcon = IconRegistry.get(IconKey.TickGreen);
    final Image declineIcon = IconRegistry.get(IconKey.DeclineColour);

    public InvitationsViewer(Composite parent) {
        super(parent);

        // The width presets are assigned before any column is built.
        this.narrowWidth = SwtUtils.columnWidth(5);
        this.mediumWidth = SwtUtils.columnWidth(7);
        this.wideWidth = SwtUtils.columnWidth(10);

        // Weights of 4, 1 and 1 give the first column two thirds of the width and the accept and
        // decline columns one sixth each.
        columnLayout.setColumnData(firstColumn.getColumn(), new ColumnWeightData(4));

        acceptColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        columnLayout.setColumnData(acceptColumn.getColumn(),
                new ColumnWeightData(1));
        acceptColumn.getColumn().setText("Accept");
        acceptColumn.setLabelProvider(createLabelProvider("Accept", acceptIcon));
        // The cast fixes the method reference to Consumer<Invitation>, because
        // createEditingSupport takes a raw Consumer.
        acceptColumn.setEditingSupport(createEditingSupport((Consumer<Invitation>) InvitationService.INSTANCE::acceptSharedFolderInvitation));

        declineColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        columnLayout.setColumnData(declineColumn.getColumn(),
                new ColumnWeightData(1));
        declineColumn.getColumn().setText("Decline");
        declineColumn.setLabelProvider(createLabelProvider("Decline", declineIcon));
        declineColumn.setEditingSupport(createEditingSupport((Consumer<Invitation>) InvitationService.INSTANCE::declineSharedFolderInvitation));

        // Loading runs only after both extra columns exist, so the first render already shows
        // them.
        refreshInvitations();
    }

    final void refreshInvitations() {
        treeViewer.setInput(loadInvitations());
    }

    private ResultsPanel2[] loadInvitations() {
        List<ResultsPanel2> invites = new ArrayList<>();
        // Each invitation is wrapped in a ResultsPanel2 in the order the service returns them. An
        // empty result leaves the tree with no rows.
        InvitationService.INSTANCE.getEldeRexFolderInvitations().forEach(inv -> invites.add(new ResultsPanel2(inv)));
        return (ResultsPanel2[]) invites.toArray(ResultsPanel2[]::new);
    }

    private DelegatingStyledCellLabelProvider createLabelProvider(String columnTitle, Image theIcon) {
        return new AcceptDeclineLabelProvider(this, new WrappedLabelProvider(new ColumnLabelProvider()), theIcon, columnTitle);
    }

    private EditingSupport createEditingSupport(Consumer actionExecutor) {
        return new InvitationEditingSupport(this, getViewer(), actionExecutor);
    }
}

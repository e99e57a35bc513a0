/*
 * Changes the data-masking target collection and supports undoing and redoing that change. The
 * target comes either from a TargetDialog when nothing is selected or from a single selected
 * CollectionTarget. Both paths must find a target connection id in the tab's TargetSettings and
 * skip targets that TargetComparator reports as matching. Before and after applying the change,
 * the target model is snapshotted into a TargetSnapshot pair pushed onto this instance's
 * UndoStack. undo reapplies the first snapshot, redo the second, and both then rebuild the field
 * tree from the target model.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.actions;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Composite;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.gui.dialogs.MessageDialogs;
import task.model.TargetComparator;
import t3.eldanex.gui.transform.TargetCollection;
import t3.eldanex.gui.datamasking.datamaskinggui.dialogs.TargetDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.dialogs.TargetDialogMode;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingHost;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogEntry;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ModelRunner;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceHost;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabContext;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetChangeCommand;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetSettings;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoStack;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoableAction;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;

public class ChangeTargetAction implements UndoableAction {

    /**
     * Random per class load, so the id is only stable within one run.
     */
    public static final UUID ACTION_ID = UUID.randomUUID();

    private final Composite composite;

    /**
     * Each entry is a before/after pair: getFirst is the target and model snapshot before the
     * change, getSecond the ones after it.
     */
    private final UndoStack history = new UndoStack();

    public static ChangeTargetAction create( Composite composite ) { return new ChangeTargetAction( composite ); }

    private ChangeTargetAction( Composite composite ) { this.composite = composite; }


    @Override
    public boolean execute() {

        if ( !AppRuntime.promptForFeature( composite.getShell(), Feature.DATA_MASKING ) ) {
            return false;
        }


        // Unlike AddChildFieldAction this starts true, so execute returns true unless changeTarget
        // actually ran and returned false.
        AtomicBoolean ab = new AtomicBoolean( true );

        ( (ModelRunner) composite ).runInModel( () -> {
            boolean y = changeTarget();
            ab.set( y );
        } );

        return ab.get();
    }



    private boolean changeTarget() {


        // The composite must implement SourceHost, TabContext, ModelRunner and DataMaskingHost;
        // each cast throws ClassCastException otherwise.
        final List< ? > selection = ( (SourceHost) composite ).getSelection();

        // With no selection the user picks the target in a dialog; otherwise the single selected
        // tree item is the target.
        if ( selection.isEmpty() ) {


            final TabState tabState = ((TabContext) composite).getTabState();
            // Without a connection id there is no connection to pick a collection from, so the
            // user is told to set one and nothing changes.
            final UUID connectionId = tabState.getTargetSettings().getConnectionId();
            if ( connectionId == null ) {
                MessageDialogs.showErrorMessage( composite.getShell(), "No Target Connection Set",
                        "The Data Masking unit is missing a valid target connection. Please select a target connection on the Overview tab." );
                return false;
            }


            // The dialog opens on the connection id with the tab's default catalog and schema,
            // unlocked so the user may change them.
            final TargetCollection tgc = TargetCollection.of( connectionId, tabState.getDefaults().getDefaultCatalog(), tabState.getDefaults().getDefaultSchema() );
            final TargetDialog dialog = new TargetDialog( composite.getShell(), TargetDialogMode.TARGET, tgc );
            dialog.setLocked( false );


            // This baseline uses the target connection id with the source defaults; it is what the
            // dialog result is compared against, not what the dialog was opened with.
            final TargetCollection tgs = TargetCollection.of(
                    tabState.getTargetSettings().getTargetConnectionId(),
                    tabState.getSourceDefaults().getDefaultCatalog(),
                    tabState.getSourceDefaults().getDefaultSchema() );

            // Any non-zero dialog result counts as a cancel.
            final int xr = dialog.open();
            if ( xr != 0 )
                return false;


            // The old state is captured before applyTarget runs, so undo can restore the model as
            // it was.
            TargetSnapshot oldCopy = new TargetSnapshot();
            oldCopy.target = tgc;
            oldCopy.state = tabState.getTargetModel().snapshot();

            final TargetCollection tgn = dialog.getResult();

            // A change is applied only when the result is non-null and TargetComparator reports it
            // as different from the baseline; a matching pick returns false with no history entry.
            if ( !TargetComparator.matches( composite.getShell(), tgs, tgn ) && tgn != null ) {

                applyTarget( tgn.getCatalog(), tgn.getSchema(), tgn.getConnectionId() );

                TargetSnapshot copy = new TargetSnapshot();
                copy.target = tgn;
                copy.state = tabState.getTargetModel().snapshot();
                // The second snapshot is taken after applyTarget, so redo can restore the
                // refreshed model without calling the dialog again.
                history.push( Pair.create( oldCopy, copy ) );
                ( (TabContext) composite ).getTabState()
                        .getLogPanel()
                        .getMessageList()
                        .add( LogEntry.createMessage( "Changed target collection to: " + tgn.getDisplayName() ) );
                return true;
            }


            return false;
        }

        else {

            // Multi-selection is ignored without a message.
            if ( selection.size() != 1 )
                return false;

            Object o = selection.get( 0 );
            // Items that are not ConnectionTab are ignored silently; ConnectionTab items that are
            // not CollectionTarget get an error, since only those can be masking targets.
            if ( !( o instanceof ConnectionTab ) )
                return false;

            if ( ! ( o instanceof CollectionTarget ) ) {
                MessageDialogs.showErrorMessage( composite.getShell(), "Invalid Data Masking Target", "The type of the selected target is not compatible with Data Masking!" );
                return false;
            }

            CollectionTarget ft = (CollectionTarget) o;

            // Unavailable collections are skipped without a message.
            if ( ft.isUnavailable() )
                return false;


            TabState tabState = ( (TabContext) composite ).getTabState();
            TargetSettings targetSettings = tabState.getTargetSettings();

            // Baseline for the no-op check: target connection id with the source defaults, as in
            // the dialog branch.
            TargetCollection oldTarget = TargetCollection.of(
                    targetSettings.getTargetConnectionId(),
                    tabState.getSourceDefaults().getDefaultCatalog(),
                    tabState.getSourceDefaults().getDefaultSchema() );


            // The selected item's database name becomes the catalog and its own name the schema,
            // matching the catalog, schema order of TargetCollection.of used above.
            TargetCollection newTarget = TargetCollection.of( ft.getConnection().getId(), ft.getDatabaseName(), ft.getName() );

            final UUID connectionId = targetSettings.getConnectionId();
            if ( connectionId == null ) {
                MessageDialogs.showErrorMessage( composite.getShell(), "No Target Connection Set",
                        "The Data Masking unit is missing a valid target connection. Please select a target connection on the Overview tab." );
                return false;
            }


            // Only collections on the configured connection are accepted; switching connection
            // this way is refused.
            if ( !connectionId.equals( newTarget.getConnectionId() ) ) {
                MessageDialogs.showErrorMessage( composite.getShell(), "Invalid Data Masking Target",
                        "[OPERATION NOT SUPPORTED] The selected target collection belongs to a different target connection!" );
                return false;
            }


            if ( TargetComparator.matches( composite.getShell(), oldTarget, newTarget ) )
                return false;

            // The undo target is built from the non-source defaults, which can differ from the
            // oldTarget baseline that was compared above.
            TargetSnapshot oldCopy = new TargetSnapshot();
            oldCopy.target = TargetCollection.of(
                    targetSettings.getTargetConnectionId(),
                    tabState.getDefaults().getDefaultCatalog(),
                    tabState.getDefaults().getDefaultSchema() );
            oldCopy.state = tabState.getTargetModel().snapshot();



            applyTarget( newTarget.getCatalog(), newTarget.getSchema(), newTarget.getConnectionId() );

            TargetSnapshot newDest = new TargetSnapshot();
            newDest.target = newTarget;
            newDest.state = tabState.getTargetModel().snapshot();

            history.push( Pair.create( oldCopy, newDest ) );

            ( (TabContext) composite ).getTabState()
                    .getLogPanel()
                    .getMessageList()
                    .add( LogEntry.createMessage( "Changed target collection to: " + newTarget.getDisplayName() ) );

            return true;
        }
    }


    /**
     * Applies the change through a TargetChangeCommand on the TabState, then refreshes the target
     * model: fully when the state is dirty, partially otherwise.
     */
    private void applyTarget( String catalog, String schema, UUID connectionId ) {

        final TabState tabState = ( (TabContext) composite ).getTabState();
        TargetChangeCommand cmd = new TargetChangeCommand( catalog, schema, connectionId );
        tabState.applyCommand( cmd );

        if ( tabState.isDirty() ) {
            tabState.getTargetModel().refreshFull();
        }
        else {
            tabState.getTargetModel().refreshPartial();
        }
    }

    @Override
    public void undo() {

        if ( !AppRuntime.promptForFeature( composite.getShell(), Feature.DATA_MASKING ) ) {
            return;
        }

        ( (ModelRunner) composite ).runInModel( this::undoChangeTarget );
    }


    private void undoChangeTarget() {

        // An empty undo side is a silent no-op.
        Optional< Pair< TargetSnapshot, TargetSnapshot > > on = history.popUndo();
        if ( on.isEmpty() )
            return;

        Pair< TargetSnapshot, TargetSnapshot > pr = on.get();
        TargetSnapshot oldCopy = pr.getFirst();

        TargetCollection oldTarget = oldCopy.target;
        applyTarget( oldTarget.getCatalog(), oldTarget.getSchema(), oldTarget.getConnectionId() );
        TabState tabState = ( (TabContext) composite ).getTabState();
        // restoreState runs after applyTarget, so the saved snapshot is the last state written
        // before the field tree is rebuilt from the target model.
        tabState.restoreState( oldCopy.state.getState() );

        ( (DataMaskingHost) composite ).getFieldTree().applyModel( tabState.getTargetModel() );

        ( (TabContext) composite ).getTabState()
                .getLogPanel()
                .getMessageList()
                .add( LogEntry.createMessage( "Undo: Changed target collection to: " + pr.getSecond().target.getDisplayName() ) );
    }

    @Override
    public void redo() {

        if ( !AppRuntime.promptForFeature( composite.getShell(), Feature.DATA_MASKING ) ) {
            return;
        }

        ( (ModelRunner) composite ).runInModel( this::redoChangeTarget );
    }

    private void redoChangeTarget() {

        Optional< Pair< TargetSnapshot, TargetSnapshot > > on = history.popRedo();
        if ( on.isEmpty() )
            return;

        Pair< TargetSnapshot, TargetSnapshot > pr = on.get();
        // Redo uses the after-change snapshot, the mirror of undoChangeTarget, which uses
        // getFirst.
        TargetSnapshot oldCopy = pr.getSecond();
        TargetCollection targetCollection = oldCopy.target;
        applyTarget( targetCollection.getCatalog(), targetCollection.getSchema(), targetCollection.getConnectionId() );
        TabState tabState = ( (TabContext) composite ).getTabState();
        // As in undo, the saved state is restored after the refresh so the tree shows the model
        // exactly as it was right after the original change.
        tabState.restoreState( oldCopy.state.getState() );

        ( (DataMaskingHost) composite ).getFieldTree().applyModel( tabState.getTargetModel() );

        ( (TabContext) composite ).getTabState()
                .getLogPanel()
                .getMessageList()
                .add( LogEntry.createMessage( "Redo: Changed target collection to: " + targetCollection.getDisplayName() ) );
    }

}

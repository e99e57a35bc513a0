/*
 * Adds a new child field to the data-masking field tree and lets the user undo and redo that
 * addition. execute passes a feature check, then runs addChildField inside the composite's
 * runInModel. addChildField picks the parent, and promptNewChildField shows a FieldDialog, builds
 * the node and inserts it into the parent and the field tree. The inserted node is pushed onto
 * this instance's own UndoStack. undo pops it and detaches it from its parent, and redo pops it
 * and reinserts it at its recorded index; each step writes a log entry.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.actions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Composite;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.eldanex.gui.datamasking.datamaskinggui.dialogs.ActionType;
import t3.eldanex.gui.datamasking.datamaskinggui.dialogs.FieldDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.dialogs.FieldDialogResult;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ChildFieldAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingHost;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogEntry;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ModelRunner;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabContext;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoStack;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoableAction;
import t3.utils.sqlexport.model.FieldPath;
import t3.utils.sqlexport.model.FieldType2;

public class AddChildFieldAction implements UndoableAction {

    /**
     * A fresh random UUID is made each time the class is loaded, so it tells this action type
     * apart only within one run of the program.
     */
    public static final UUID ACTION_ID = UUID.randomUUID();

    private final Composite composite;

    /**
     * Holds the FieldNode objects added by this instance: execute pushes, undo takes from the undo
     * side, redo from the redo side.
     */
    private final UndoStack history = new UndoStack();

    public static AddChildFieldAction create( Composite composite ) { return new AddChildFieldAction( composite ); }

    private AddChildFieldAction( Composite composite ) { this.composite = composite; }

    @Override
    public boolean execute() {
        // A refused feature prompt ends the action before any model change, and execute reports
        // false.
        if ( !AppRuntime.promptForFeature( composite.getShell(), Feature.DATA_MASKING ) )
            return false;

        // The lambda cannot assign a local variable, so the result comes out through this holder;
        // it starts false, so a lambda that has not run reads as "nothing added".
        final AtomicBoolean ab = new AtomicBoolean( false );

        ( (ModelRunner) composite ).runInModel( () -> {
            boolean xr = addChildField();
            ab.set( xr );
        } );

        // The value is read right after runInModel returns, so it reflects addChildField only if
        // the runnable has run by then.
        return ab.get();
    }

    /**
     * The composite must also implement DataMaskingHost and TabContext, or the casts below throw
     * ClassCastException.
     */
    private boolean addChildField() {

        // First get the selected node - if there is none, then the root node is the parent node
        FieldNode fnr = ( (DataMaskingHost) composite ).getFieldTree().getSelectedNode();


        if ( fnr == null ) {

            // No selected node, get root node and make that the parent
            fnr = ( (DataMaskingHost) composite ).getFieldTree().getRootNode();
            // An empty tree, with no selection and no root, adds nothing.
            if ( fnr == null )
                return false;
        }


        final Optional< FieldNode > on = promptNewChildField( fnr );

        if ( on.isPresent() ) {

            FieldNode fna = on.get();
            // The node is pushed only after promptNewChildField has already inserted it, so every
            // entry on the stack was once in the tree.
            history.push( fna );
            ( (TabContext) composite ).getTabState()
                    .getLogPanel()
                    .getMessageList()
                    .add( LogEntry.createEntry( "Add child field '" + fna.getPath().getName() + "'", fna.getParent().getPath().getName() ) );
            return true;
        }

        return false;
    }

    @Override
    public void undo() {

        if ( !AppRuntime.promptForFeature( composite.getShell(), Feature.DATA_MASKING ) )
            return;

        ( (ModelRunner) composite ).runInModel( this::undoAddChildField );
    }

    private void undoAddChildField() {

        final Optional< FieldNode > on = history.popUndo();

        if ( on.isEmpty() )
            return;

        // popUndo returning empty, with nothing left to undo, is a silent no-op.
        FieldNode fnr = on.get();

        //-- remove child from its parent
        fnr.getParent().removeChild( fnr );


        ( (TabContext) composite ).getTabState()
                .getLogPanel()
                .getMessageList()
                .add( LogEntry.createEntry( "Undo: Add child field '" + fnr.getPath().getName() + "'", fnr.getParent().getPath().getName() ) );
    }

    @Override
    public void redo() {

        if ( !AppRuntime.promptForFeature( composite.getShell(), Feature.DATA_MASKING ) )
            return;

        ( (ModelRunner) composite ).runInModel( this::redoAddChildField );
    }

    private void redoAddChildField() {

        final Optional< FieldNode > on = history.popRedo();

        if ( on.isEmpty() )
            return;

        FieldNode fnr = on.get();


        // The node keeps its own parent and index after removal, so redo puts it back in the same
        // slot it had before undo.
        fnr.getParent().insertChild( fnr, fnr.getIndex() );
        ( (TabContext) composite ).getTabState()
                .getLogPanel()
                .getMessageList()
                .add( LogEntry.createEntry( "Redo: Add child field '" + fnr.getPath().getName() + "'", fnr.getParent().getPath().getName() ) );
    }

    protected Optional< FieldNode > promptNewChildField( FieldNode fnr ) {

        if ( fnr == null )
            return Optional.empty();


        // The node is created already pointing at its parent with an empty name, so the dialog can
        // edit it in context before it is inserted.
        FieldNode fna = new FieldNode( fnr, new FieldPath( null, "", FieldType2.DEFAULT ) );
        FieldDialogResult y = new FieldDialog( composite.getShell(), fna ).setActionType( ActionType.ADD_CHILD ).build();

        // Any open result other than 0 counts as a cancel; the child action is cleared and nothing
        // is inserted.
        final int xr = y.open();
        if ( xr != 0 ) {
            fna.setChildAction( (ChildFieldAction) null );
            return Optional.empty();
        }

        final String fieldName = y.getFieldName();
        final List list = y.getSelectedItems();

        // LinkedHashSet drops duplicate selections but keeps their order, e.g. selected items a,
        // b, a become a, b; the path is replaced with the typed name before commit.
        fna.setPath( new FieldPath( null, fieldName, FieldType2.DEFAULT ) )
           .applyChoices( new LinkedHashSet( list ), false )
           .commit();


        //-- insert to the parent node
        fnr.insertChild( fna, !y.isPrepend() );

        ( (DataMaskingHost) composite ).getFieldTree().addNode( fna );

        return Optional.of( fna );
    }

}

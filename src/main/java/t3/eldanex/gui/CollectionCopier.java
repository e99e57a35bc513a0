package t3.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.NameHelpers;
import t3.eldanex.mongodb.app.AppConnections;
import app.utils.ErrorMessages;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import app.utils.docsview.DocsTask;
import t3.utils.export.ExportDialog;
import t3.utils.export.InsertionMode;
import t3.utils.export.TargetAction;
import t3.utils.export.TransferMode;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;
import t3.utils.progress.Progress;
import t3.utils.progress.ProgressFactory;
import t3.utils.progress.ProgressOptions;
import t3.utils.progress.registry.ProgressRegistry;
import t3.utils.swt.SwtUtils;
import t3.utils.transfer.copy.CopyCoordinator;
import t3.utils.transfer.copy.steps.CopyTask;

/**
 * Manages the copying process, this involves:
 * User interaction to determine the copy settings
 * Creating the copy tasks and the progress registry entries
 * Determining the copy order
 * Actually starting the copy tasks
 */
public class CollectionCopier {

    private final Shell shell;
    private final AppConnections appConnections;
    private final ProgressFactory progressFactory;
    private final ProgressRegistry progressRegistry;
    private final Refresher refresher;

    private final CopyCoordinator copyCoordinator;

    public CollectionCopier(
            ProgressFactory progressFactory,
            Refresher refresher,
            AppConnections appConnections,
            Shell shell,
            ProgressRegistry progressRegistry) {
        this.shell = shell;
        this.progressFactory = progressFactory;
        this.progressRegistry = progressRegistry;
        this.refresher = refresher;
        this.appConnections = appConnections;
        this.copyCoordinator = new CopyCoordinator(this.progressFactory, ConnectionManager.getInstance(),
                () -> shell);
    }

    /**
     * Copies the given source list to the target with a user interaction if
     * necessary.
     *
     * @param source Collection of source collections
     * @param target Single target
     * @return True if the copy tasks were started. False if there was nothing to copy
     * or the copy was canceled by the user.
     */
    public boolean copyCollections(List source, CollectionTarget target) {
        // Nothing to copy is reported as false, the same as a canceled dialog, and no progress is
        // created.
        if (source == null || source.isEmpty() || target == null) {
            return false;
        }

        // Contains all copy settings for the selected source objects
        List<CopyItem> copyItems = buildCopyItems(source, target);
        // Null means the user canceled one of the export dialogs. Nothing has been started at that
        // point.
        if (copyItems == null || copyItems.isEmpty()) {
            return false;
        }

        // Partition the copy items by whether they can be copied directly
        Map<Boolean, List<CopyItem>> m = copyItems.stream().collect(Collectors.groupingBy(this::canCopy));
        boolean canBeDirectlyCopied = true;
        // Used as the false key: the items canCopy rejects, including every REPLACE_TARGET item.
        boolean requiresCircularSync = false;

        // No item can be copied directly: start a copy task for every item
        if(m.getOrDefault(canBeDirectlyCopied, new ArrayList<>()).isEmpty()) {
            for (CopyItem i : copyItems) {

                // Progress object for UI
                Progress p = createProgress(i, false);
                Progress parent = attachProgress(p, i);

                DocsTask docsTask = copyCoordinator.startCopy(parent, i);

                // Attach the task to both progress objects and register the progress
                parent.attach(docsTask);
                p.attach(docsTask);
                progressRegistry.register(p);
            }
        } else {

            // Collect started copy tasks
            List startedTasks = new ArrayList<>();

            // Items that cannot be copied directly are started first
            for(CopyItem i : m.getOrDefault(requiresCircularSync, new ArrayList<>())) {
                Progress p = createProgress(i, true);
                Progress parent = attachProgress(p, i);

                // Blocking copies start first and their progress is marked secondary. Their tasks
                // are collected so the direct copies can wait on them.
                CopyTask circularSyncTask = copyCoordinator.startBlockingCopy(parent, i);
                parent.attach(circularSyncTask.getTask());
                p.attach(circularSyncTask.getTask());
                progressRegistry.register(p);

                // Add to the list where tasks are kept, so the following copy
                // tasks can wait on these tasks
                startedTasks.add(circularSyncTask);
            }

            // Then start the direct copies
            for (CopyItem i : m.getOrDefault(canBeDirectlyCopied, new ArrayList<>())) {

                // Progress object for UI
                Progress p = createProgress(i, false);
                Progress parent = attachProgress(p, i);

                // Create a copy task with the started tasks as prerequisites
                DocsTask docsTask = copyCoordinator.startCopyAfter(parent, i, startedTasks);

                // Attach the task to both progress objects and register the progress
                parent.attach(docsTask);
                p.attach(docsTask);
                progressRegistry.register(p);
            }
        }
        return true;
    }

    private Progress createProgress(CopyItem item, boolean forSync) {
            // Reads both containers and both connections of the item, so all must be set.
            // buildCopyItems sets them before any item is added.
            Progress p = progressFactory.builder()
                .title("Copy Collection - ")
                .options(ProgressOptions.PROGRESS_IN_TITLE,
                        ProgressOptions.NO_DONE_MESSAGE_IN_DESCRIPTION,
                        ProgressOptions.NO_PROGRESS_MESSAGE_IN_DESCRIPTION)
                .details(new StyledString("Source DB: ")
                        .append(item.getSourceContainer().getStyledName())
                        .append(" @ ")
                        .append(item.getSourceConnection().getConfig().getName()),
                        new StyledString("Target DB: ")
                                .append(item.getTargetContainer().getStyledName())
                                .append(" @ ")
                                .append(item.getTargetConnection().getConfig().getName()))
                .build();

            if(forSync) {
                p.markSecondary();
            }
            return p;
    }

    private Progress attachProgress(Progress p, CopyItem item) {

        // Completed and total step count of the progress
        int[] progressIndex = {0, 1};

        p.setProgress(progressIndex[0], progressIndex[1]);

        // Handler for when the task finishes, also called after an error
        Function handler = (x) -> {

            // Run the following in the SWT thread
            SwtUtils.runInUiThread(() -> {

                // Progress and refresh touch SWT state, so this runs on the UI thread.
                progressIndex[0]++;

                // Mark the progress as done once all steps are completed
                if(progressIndex[0] >= progressIndex[1]) {
                    p.complete();
                } else {
                    p.setProgress(progressIndex[0], progressIndex[1]);
                }

                // Refresh the target container
                refresher.refresh(item.getTargetContainer());
            });

            return null;

        };

        // Errors take the same path as success, so a failed copy still completes its progress and
        // refreshes the target.
        Consumer<Throwable> onError = (Throwable error) -> {
            handler.apply(ErrorMessages.format("", error));
        };

        // The subtitle reads as source collection → chosen target name.
        return progressFactory.builder()
                .parent(p)
                .onDone(handler)
                .onError(onError)
                .subtitle(item.getTarget().getStyledName()
                        .append(" \u2192 ")
                        .append(item.targetName))
                .options(ProgressOptions.ADD_PROGRESS_AT_END).build();
    }

    // Build the list of copy items for the given source collection/collections
    // Copy items keep the copy settings for each selected source object
    // These settings are entered by the user or taken over from the previous dialog
    // Returns null if the user cancels the dialog
    private List<CopyItem> buildCopyItems(List source, CollectionTarget target) {
        ContainerNode container = target.getDatabase();
        Connection connection = target.getConnection();
        // Listed once before the loop. Names chosen for earlier sources are not added to it.
        List collectionNames = connection.listCollections(container.getName(), true);

        // Holds the settings of the last dialog; every item is added as a copy of it
        CopyItem c = new CopyItem(this);

        List<CopyItem> copyItems = new ArrayList<>();

        // For each selected source item prepare copy setting
        for (CollectionTarget i : (List<CollectionTarget>) source) {

            ContainerNode srcCon = i.getDatabase();
            Connection  srcConn = srcCon.getConnection();

            // Once a dialog sets apply-to-all, the remaining sources skip the dialog.
            if (!c.applyToAll) {
                // Each source goes to the collection of its own name in the target database.
                String targetName = i.getName();
                String proposedName = uniqueName(collectionNames, i);

                TransferMode transferMode = chooseTransferMode(source, target, connection, i);

                // True only if the target collection exists, with lookup errors counted as
                // missing, and the source collection exists.
                boolean dropTarget = (Boolean) NameHelpers.callSafely(() -> NameHelpers.collectionExists(connection,
                            container.getName(), targetName), false) &&
                            CollectionChecks.collectionExists(i);

                // Show the export dialog which will ask the user for more options
                ExportDialog dialog = new
                        ExportDialog(shell, proposedName, source.size() > 1,
                        source.size() == 1,
                        dropTarget,
                        transferMode);
                dialog.setApplyToAllLabel("Apply to all remaining collections");
                dialog.setSourceAndTarget(srcConn, srcCon.getName(),
                        i.getName(),
                        connection,
                        container.getName(),
                        targetName);

                int result = dialog.open();
                if (result != IDialogConstants.OK_ID) {
                    // Canceling at any source drops all settings gathered so far, not just this
                    // one.
                    return null;
                }

                // Update the default copy item with the current export dialog settings
                c.setDropExisting(dialog.isDropExisting());
                c.setTargetAction(dialog.getTargetAction());
                c.setInsertionMode(dialog.getInsertionMode());
                c.setTargetName(dialog.getTargetName());
                c.setPreserveIds(dialog.isPreserveIds());
                c.setApplyToAll(dialog.isApplyToAll());
                c.setTarget(i);
                c.setSourceContainer(srcCon);
                c.setSourceConnection(srcConn);
                c.setTargetContainer(container);
                c.setTargetConnection(connection);

                // The chosen action overrides dialog values. APPEND and REPLACE_TARGET write to
                // the source's name; CREATE_NEW_TARGET gives clashing documents a new id.
                if(c.getTargetAction() == TargetAction.APPEND) {
                    c.setTargetName(targetName);
                } else if (c.getTargetAction() == TargetAction.CREATE_NEW_TARGET) {
                    c.setInsertionMode(InsertionMode.INSERT_WITH_NEW_ID_ON_CLASH);
                } else if (c.getTargetAction() == TargetAction.REPLACE_TARGET) {
                    c.setInsertionMode(InsertionMode.OVERWRITE_EXISTING);
                    c.setTargetName(targetName);
                }

                copyItems.add(c.copy());
            } else {
                // Reuses the last dialog's settings, storing this source in target. The name is
                // this source's: for CREATE_NEW_TARGET recomputed, else the source's own.
                CopyItem newItem = c.copy();
                newItem.setTarget(i);
                if (c.getTargetAction() == TargetAction.CREATE_NEW_TARGET) {
                    newItem.setTargetName(uniqueName(collectionNames, i));
                } else {
                    newItem.setTargetName(i.getName());
                }
                copyItems.add(newItem);
            }
        }
        return copyItems;
    }

    // Return the most likely transfer mode for the copy operation
    private TransferMode chooseTransferMode(
            List source,
            CollectionTarget target,
            Connection connection,
            CollectionTarget srcItem) {
        // One source defaults to DEFAULT and several to COPY_INTO_SELF. Copying a collection onto
        // itself on the same connection always yields COPY_INTO_SELF.
        TransferMode transferMode = source.size() == 1 ?
                TransferMode.DEFAULT :
                TransferMode.COPY_INTO_SELF;

        if(srcItem.getDatabaseName().equals(target.getDatabaseName()) &&
                srcItem.getName().equals(target.getName()) &&
                connection.getId().equals(srcItem.getConnection().getId())) {
            transferMode = TransferMode.COPY_INTO_SELF;
        }
        return transferMode;
    }

    /**
     * Returns the source name if it is free, else the first free of Copy_of_name, Copy(1)_of_name,
     * and so on. For example, with orders and Copy_of_orders taken, this gives Copy(1)_of_orders.
     */
    private String uniqueName(List collectionNames, CollectionTarget i) {
        String s = "";

        if (collectionNames.contains(i.getName())) {
            for (int x = 0; x < Integer.MAX_VALUE; x++) {
                if (x == 0) {
                    s = "Copy_of_" + i.getName();
                } else {
                    s = String.format("Copy(%d)_of_%s", x, i.getName());
                }

                if (!collectionNames.contains(s)) {
                    break;
                }
            }
        } else {
            return i.getName();
        }
        return s;
    }

    // Returns whether the item can be copied directly
    private boolean canCopy(CopyItem item) {

        // The item's target holds the source collection, so its name is the source collection
        // name.
        boolean v = CopyCoordinator.canCopyDirectly(item.getSourceConnection(),
                item.getSourceContainer().getName(),
                item.getTarget().getName(),
                item.getTargetConnection(),
                item.getTargetContainer().getName(),
                item.getTargetName(),
                item.getInsertionMode());

        // Replacing the target is never a direct copy
        boolean doNotDrop = item.getTargetAction() != TargetAction.REPLACE_TARGET;

        return v && doNotDrop;
    }
}

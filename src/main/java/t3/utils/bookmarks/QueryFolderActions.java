package t3.utils.bookmarks;

import com.google.common.base.Strings;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.bson.types.ObjectId;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

import t3.common.account.AccountDetails;
import t3.common.account.AccountDetailsHolder;
import t3.eldanex.gui.folders.Folder;
import t3.eldanex.gui.store.FolderRegistry;
import t3.sharing.TreeSectionBuilder;
import sharing.QueryResource;
import sharing.SharedEntity;
import t3.n.cache.ResourceCache;
import t3.n.cache.SharedFolderCache;
import t3.sharing.explorer.QueryItem;
import app.explorer.tree.BookmarkItem;
import app.explorer.tree.GroupNode;
import app.explorer.tree.HashedNode;
import app.explorer.tree.LocalResourcesNode;
import app.explorer.tree.ResourceItem;
import app.utils.QueryTypeLabels;
import app.utils.gui.AcceleratorWidget;
import t3.utils.gui.dialogs.InputDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * Static helpers for the read-only lock menu item, for choosing a save mode for locked shared
 * queries, and for prompting for new folder names.
 */
public class QueryFolderActions {

    public static final String FOLDER_NAME_BLANK_MESSAGE = "Given folder name is blank, please enter a non-blank name.";
    /**
     * Checked by folderNameValidator against the trimmed name, so 125 characters pass and 126 are
     * rejected.
     */
    public static final int MAX_FOLDER_NAME_LENGTH = 125;

    /**
     * The item is enabled only when the resource resolves from the cache, lives in a writable
     * shared folder and an account is known. When a lock is present, the user must also be the
     * folder admin or the lock owner. Each check can only disable the item, never re-enable it.
     */
    public static AcceleratorWidget createReadOnlyMenuItem(final Menu menu, final QueryResource queryItem,
            final QueryTypeLabels queryType) {
        final AcceleratorWidget readOnlyMenuItem = new AcceleratorWidget(menu, SWT.NONE);
        readOnlyMenuItem.setImage(IconRegistry.getIcon(IconKey.LockLocked));
        readOnlyMenuItem.setText("&Set as read-only");

        // resolve item from query-item
        final QueryResource queryResource = Optional.ofNullable(queryItem)
                .map(QueryItem::getId)
                .map(ObjectId::toHexString)
                .map(ResourceCache.INSTANCE::getResource)
                .orElse(null);

        final Shell dialog = menu.getShell();

        // Prepare menu entry, and action
        readOnlyMenuItem.addSelectionListener(new ReadOnlyToggleListener(queryResource, dialog, queryType));

        // resolve details
        final AccountDetails accountDetails = AccountDetailsHolder.INSTANCE.getAccountDetails();
        if (queryResource == null || queryResource.getSharedFolderId() == null || accountDetails == null) {
            readOnlyMenuItem.setEnabled(false);
        } else {
            final SharedEntity sharedFolder = SharedFolderCache.INSTANCE.getSharedFolder(queryResource.getSharedFolderId());

            // if the user doesn't have a writable folder, menu item is disabled
            if (sharedFolder == null || !sharedFolder.isWritable()) {
                readOnlyMenuItem.setEnabled(false);
            }

            // If the resource has a lock, then the menu text will be changed
            if (queryResource.getLock() != null) {
                readOnlyMenuItem.setText("Remove read\u2012only lock");
                readOnlyMenuItem.setImage(IconRegistry.getIcon(IconKey.LockUnlocked));

                // additional checks, if the user is admin or if the user is the one who set the lock
                if (sharedFolder == null || (sharedFolder.getPermission() != TreeSectionBuilder.ADMIN
                        && !queryResource.getLock().getOwner().equalsIgnoreCase(accountDetails.getUsername()))) {
                    readOnlyMenuItem.setEnabled(false);
                }
            }
        }

        return readOnlyMenuItem;
    }

    /**
     * This method is used to determine the right save action for query. When query does not reside in a shared folder the action
     * is simply the {@link SaveMode#SAVE}. When the query resides in a shared folder, the behavior depends on whether the resource is locked.
     * In that case, depending on who set the lock, either save action is exposed, or just the {@link SaveMode#SAVE_AS}.
     *
     * @param dialog           the shell (used to display dialogs, prompts and alerts)
     * @param selectedItem     the resource item
     * @param queryType        the type of query
     * @return the proper save action to use, {@link SaveMode#CANCEL} if the SAVE/SAVE_AS should not proceed
     */
    public static SaveMode resolveSaveAction(final Shell dialog, final QueryResource selectedItem,
            final QueryTypeLabels queryType) {
        // resolve item from bookmark node
        final QueryResource queryResource = Optional.ofNullable(selectedItem)
                .map(QueryItem::getId)
                .map(ObjectId::toHexString)
                .map(ResourceCache.INSTANCE::getResource)
                .orElse(null);
        if (isNoFolder(queryResource)) {
            return SaveMode.SAVE;
        }
        // at this point we have a shared query since null shared folders are filtered as above
        final SharedEntity sharedFolder = SharedFolderCache.INSTANCE.getSharedFolder(queryResource.getSharedFolderId());
        // A shared folder missing from the cache is treated like a read-only folder.
        if (sharedFolder == null) {
            return SaveMode.SAVE_AS;
        }
        // when the bookmark's folder is not writable user can't save but only save-as
        if (!sharedFolder.isWritable()) {
            return SaveMode.SAVE_AS;
        }
        if (isUnlocked(queryResource)) {
            return SaveMode.SAVE;
        }
        // at this point we know the query is locked
        final AccountDetails accountDetails = AccountDetailsHolder.INSTANCE.getAccountDetails();
        // just in case
        if (accountDetails == null) {
            return SaveMode.SAVE_AS;
        }
        // checking first if it's the folder's admin or the lock owner
        final boolean lockOwnerOrAdmin = isLockOwnerOrAdmin(queryResource, sharedFolder, accountDetails);
        if (lockOwnerOrAdmin) {
            // prompt for locked overwrite, checking if the user confirms it or cancels it
            if (showOverwriteLockedDialog(dialog, queryType)) {
                // user confirmed the save/overwrite
                return SaveMode.SAVE;
            } else {
                // abort, cancelling save/overwrite
                return SaveMode.CANCEL;
            }
        }
        // this is where we know that a) this is a folder b) it's locked and c) the current user is not the lock owner nor the folder's admin
        // now we can prompt the user about the current state and his restricted privileges and whether it will be stored somewhere else
        if (MessageDialogs.confirmWithLabel(dialog, "Save changes to " + queryType,
                "This " + queryType + " is currently set in read-only mode, and any changes can only be saved as a new " + queryType
                + " until the lock is released by its owner or by a folder admin."
                + "\n\nWould you like to save your changes as a new " + queryType + "?", "Save as")) {
            return SaveMode.SAVE_AS;
        } else {
            return SaveMode.CANCEL;
        }
    }

    /**
     * Asks what to do with the changes of a stored query: overwrite it (SAVE), save them as a new
     * query (SAVE_AS) or nothing (CANCEL, also when the dialog is closed).
     */
    public static SaveMode askSaveChanges(final Shell dialog, final String name, final String kindLabel) {
        final int answer = MessageDialogs.showMessageDialog(dialog, "Save changes",
                "Do you want to overwrite the " + kindLabel + " \"" + name + "\" with your changes, or save them as a new "
                        + kindLabel + "?", org.eclipse.jface.dialogs.MessageDialog.QUESTION,
                new String[]{"Save", "Save as new", IDialogConstants.CANCEL_LABEL}, 0);
        return switch (answer) {
            case 0 -> SaveMode.SAVE;
            case 1 -> SaveMode.SAVE_AS;
            default -> SaveMode.CANCEL;
        };
    }

    /**
     * Whether the user may change a saved query with this access: a local query (no access) can be
     * edited, a shared one unless the folder is read-only for the user or the query is locked by
     * someone else.
     */
    public static boolean canEdit(final Object access) {
        if (access == null) {
            return true;
        }
        if (access instanceof Boolean allowed) {
            return allowed;
        }
        if (access instanceof TreeSectionBuilder permission) {
            return permission != TreeSectionBuilder.READONLY;
        }
        if (access instanceof QueryResource resource) {
            return canOverwriteLocked(resource);
        }
        return true;
    }

    private static boolean showOverwriteLockedDialog(final Shell dialog, final QueryTypeLabels queryType) {
        final String message = "The current " + queryType + " is set as read\u2012only. The shared folder editor who set the lock and the shared " +
                "folder managers can choose to overwrite read\u2012only " + queryType.getPluralName() + " at any time." +
                "\n\nWould you like to overwrite the current " + queryType + "?";
        // Only a result of 0 (Overwrite) counts as confirmation. Any other result, including
        // closing the dialog, cancels.
        final int result = MessageDialogs.showRememberableDialog(dialog, "Save changes to " + queryType, message, 5,
                "overwrite_locked_query", new String[]{"Overwrite", IDialogConstants.CANCEL_LABEL}, 0, 1);
        return result == 0;
    }

    /**
     * Returns true for null, unshared or unlocked resources. A locked shared resource also needs a
     * known account and the lock owner or admin role.
     */
    public static boolean canOverwriteLocked(final QueryResource resource) {
        if (isNotSharedLocked(resource)) {
            return true;
        }
        // at this point we know the query is locked
        final AccountDetails accountDetails = AccountDetailsHolder.INSTANCE.getAccountDetails();
        // just in case
        if (accountDetails == null) {
            return false;
        }
        // checking first if it's the folder's admin or the lock owner
        final SharedEntity sharedFolder = SharedFolderCache.INSTANCE.getSharedFolder(resource.getSharedFolderId());
        if (sharedFolder == null) {
            return false;
        }
        return isLockOwnerOrAdmin(resource, sharedFolder, accountDetails);
    }

    /**
     * Precondition: the resource is locked, and the folder and account are non-null. Otherwise
     * this throws NullPointerException. The owner match ignores case.
     */
    public static boolean isLockOwnerOrAdmin(final QueryResource queryResource, final SharedEntity sharedFolder, final AccountDetails accountDetails) {
        return queryResource.getLock().getOwner().equalsIgnoreCase(accountDetails.getUsername()) ||
            sharedFolder.getPermission() == TreeSectionBuilder.ADMIN;
    }

    /**
     * A null resource counts as not shared and therefore not locked.
     */
    public static boolean isNotSharedLocked(final QueryResource resource) {
        return isNoFolder(resource) || isUnlocked(resource);
    }

    private static boolean isNoFolder(final QueryResource queryResource) {
        return queryResource == null || queryResource.getSharedFolderId() == null;
    }

    /**
     * Expects a non-null resource. Callers check isNoFolder first.
     */
    static boolean isUnlocked(final QueryResource queryResource) {
        return queryResource.getLock() == null;
    }

    /**
     * Any other ResourceItem type is ignored, and the consumer is not called.
     */
    public static void addFolder(final ResourceItem selected, final Shell dialog, final BiConsumer consumer) {
        if (selected instanceof GroupNode) {
            addFolderUnderCollection((GroupNode) selected, dialog, consumer);
        } else if (selected instanceof BookmarkItem) {
            addFolderUnderParent((BookmarkItem) selected, dialog, consumer);
        }
    }

    /**
     * Re-prompts on a blank, duplicate or uncreated name. Cancelling calls consumer(false, null)
     * and returns. Otherwise the consumer gets true and the new folder.
     */
    public static void addFolderUnderParent(final BookmarkItem folderNode, final Shell dialog, final BiConsumer consumer) {
        final InputDialog folderNameDialog = new InputDialog(dialog, "Add Query folder", "Please enter your query folder name",
                "New Folder", folderNameValidator(), true);

        String folderName = "";

        // Atomic holders are used only because the lambda below may capture effectively final
        // locals.
        final AtomicBoolean retry = new AtomicBoolean(false);
        final AtomicReference folder = new AtomicReference();

        do {
            // Reset on each pass so that an earlier failure does not force another prompt after a
            // blank name.
            retry.set(false);

            final int returnCode = folderNameDialog.open();

            if (returnCode != Window.OK) {
                consumer.accept(false, null);
                return;
            }

            folderName = Strings.nullToEmpty(folderNameDialog.getValue()).strip();
            if (folderName.isEmpty()) {
                MessageDialogs.showInfoMessage(dialog, "Blank Query folder name", FOLDER_NAME_BLANK_MESSAGE);
            } else {
                final UUID parentId;
                // A shared collection uses its shared UUID, a local one its own UUID.
                // UUID.fromString throws IllegalArgumentException on a malformed value.
                if (folderNode.getGroup().getCollectionInfo().isShared()) {
                    parentId = UUID.fromString(folderNode.getGroup().getCollectionInfo().getSharedUuid());
                } else {
                    parentId = UUID.fromString(folderNode.getGroup().getCollectionInfo().getUuid());
                }
                createFolderIfUnique(parentId, folderName, dialog, (result, createdFolder) -> {
                    // Only a successful save ends the loop.
                    retry.set(!Boolean.TRUE.equals(result));
                    folder.set(createdFolder);
                });
            }
        } while (folderName.isEmpty() || retry.get()); // re-prompt

        // After the loop retry is false, so the first argument is always true here.
        consumer.accept(!retry.get(), (Folder) folder.get());
    }

    public static void addFolderUnderCollection(final GroupNode groupNode, final Shell dialog, final BiConsumer consumer) {
        final InputDialog folderNameDialog = new InputDialog(dialog, "Add Query folder", "Please enter your query folder name",
                "New Folder", folderNameValidator(), true);

        String folderName = "";

        final AtomicBoolean retry = new AtomicBoolean(false);
        final AtomicReference folder = new AtomicReference();

        do {
            retry.set(false);

            final int returnCode = folderNameDialog.open();

            if (returnCode != Window.OK) {
                consumer.accept(false, null);
                return;
            }

            folderName = Strings.nullToEmpty(folderNameDialog.getValue()).strip();
            if (folderName.isEmpty()) {
                MessageDialogs.showInfoMessage(dialog, "Blank Query folder name", FOLDER_NAME_BLANK_MESSAGE);
            } else {
                // Node types other than LocalResourcesNode and HashedNode leave parentId null, and
                // null is passed on as is.
                UUID parentId = null;
                if (groupNode instanceof LocalResourcesNode) {
                    parentId = FolderRegistry.getDefaultRootId();
                } else if (groupNode instanceof HashedNode) {
                    parentId = FolderRegistry.forCollection(((HashedNode) groupNode).getCollectionId()).getRootId();
                }
                createFolderIfUnique(parentId, folderName, dialog, (result, createdFolder) -> {
                    retry.set(!Boolean.TRUE.equals(result));
                    folder.set(createdFolder);
                });
            }
        } while (folderName.isEmpty() || retry.get()); // re-prompt

        consumer.accept(!retry.get(), (Folder) folder.get());
    }

    /**
     * Null means valid, per the JFace IInputValidator contract. The name is trimmed before the
     * blank and length checks.
     */
    public static IInputValidator folderNameValidator() {
        return newText -> {
            final String name = newText.trim();
            if (name.isEmpty()) {
                return FOLDER_NAME_BLANK_MESSAGE;
            }
            if (name.length() > MAX_FOLDER_NAME_LENGTH) {
                return buildNameTooLongMessage("folder");
            }
            return null;
        };
    }

    public static String buildNameTooLongMessage(final String kind) {
        // For example, "folder" gives "Given folder name exceeds maximum limit of 125 characters".
        return String.format("Given %s name exceeds maximum limit of %d characters", kind, MAX_FOLDER_NAME_LENGTH);
    }

    /**
     * Uniqueness is case-insensitive among the parent's direct children only, so "Reports" clashes
     * with "reports". A duplicate shows a message and yields (false, null). Otherwise the folder
     * is saved and passed on together with the save result, even when that result is false.
     */
    private static void createFolderIfUnique(final UUID parentId,
            final String name,
            final Shell dialog,
            final BiConsumer consumer) {
        final List<Folder> allChildFolders = FolderRegistry.INSTANCE.listChildren(parentId);
        if (allChildFolders.stream().anyMatch(f -> f.getName().equalsIgnoreCase(name))) {
            MessageDialogs.showInfoMessage(dialog, "Duplicate folder name", "Given folder name already exists, " +
                    "please enter a different name for the folder.");
            consumer.accept(false, null);
        } else {
            final Folder folder = new Folder(name, Instant.now());
            folder.setParentId(parentId);
            final boolean created = FolderRegistry.save(folder, false);
            consumer.accept(created, folder);
        }
    }
}

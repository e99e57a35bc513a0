/*
 * Stores connections and folders as pretty-printed JSON files named by id under the connections
 * directory of each Git repository known to GitService. Every read rebuilds the list from disk, so
 * find, delete and the folder walk all go through getConnections and share no cached entries. Each
 * loaded entry is tagged with its repository directory, which fileOf later uses to locate the file
 * to write or delete. The single shared instance also keeps the ids edited in this session.
 * getSettingsStore exposes the repositories as tree roots with a non-blank name rule.
 */
package app.utils.connman;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.eldanex.gui.AppWindow;
import t3.domain.ItemCount;
import t3.git.GitRepository;
import t3.git.GitService;
import t3.utils.connman.store.SettingsStore;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.veltavio.connection.DatabaseConnection;

/**
 * The connections kept in Git repositories: one JSON file per connection or folder in the
 * "connections" folder of each registered repository. Committing and pushing is left to Git.
 */
public final class GitConnectionManager {

    private static final String FOLDER = "connections";
    private static final GitConnectionManager INSTANCE = new GitConnectionManager();

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Ids whose URI was changed through editConnection, newest first; each id appears at most
     * once, and the list lives only in memory.
     */
    private final List<UUID> editHistory = new ArrayList<>();

    private GitConnectionManager() {
    }

    public static GitConnectionManager getInstance() {
        return INSTANCE;
    }

    /** The connections and folders of the repository. */
    public List<DatabaseConnection> getConnections(GitRepository repository) {
        List<DatabaseConnection> connections = new ArrayList<>();
        // listFiles gives null when the directory is missing or can't be listed, and that case
        // yields an empty list.
        File[] files = new File(repository.getDirectory(), FOLDER).listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return connections;
        }
        for (File file : files) {
            try {
                DatabaseConnection connection = gson.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8),
                        DatabaseConnection.class);
                // Files that parse to null, such as an empty file, or that lack an id are dropped
                // without a log; parse and I/O failures are logged and skipped, so one bad file
                // does not hide the rest.
                if (connection != null && connection.getId() != null) {
                    // The repository is taken from where the file was found; fileOf relies on it
                    // to write back to, or delete, that same file.
                    connection.setRepository(repository.getDirectory());
                    connections.add(connection);
                }
            } catch (IOException | RuntimeException e) {
                Logger.warn(e, "Skipping unreadable connection file {}", file);
            }
        }
        return connections;
    }

    /** The connection with the id in any registered repository, or null. */
    public DatabaseConnection find(UUID id) {
        // Each repository is re-read from disk in GitService order, and the first match wins if an
        // id occurs in two repositories.
        for (GitRepository repository : GitService.getRepositories()) {
            for (DatabaseConnection connection : getConnections(repository)) {
                if (connection.getId().equals(id)) {
                    return connection;
                }
            }
        }
        return null;
    }

    private File fileOf(DatabaseConnection connection) {
        // A connection with repository directory R and id X lives at R/connections/X.json.
        return new File(new File(connection.getRepository(), FOLDER), connection.getId() + ".json");
    }

    public boolean save(DatabaseConnection connection) {
        File file = fileOf(connection);
        try {
            // The connections directory is created on the first save, since a repository may not
            // have one yet.
            Files.createDirectories(file.getParentFile().toPath());
            // Replaces any existing file for the same id, so this is also how edits and renames
            // are stored.
            Files.writeString(file.toPath(), gson.toJson(connection), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            Logger.error(e, "Could not save connection {}", connection.getName());
            return false;
        }
    }

    /** Deletes the connections (and the content of folders) after asking; true when deleted. */
    public boolean deleteItems(List<?> items, Shell shell) {
        // Only DatabaseConnection items count; a selection without any returns false without
        // asking.
        List<DatabaseConnection> connections = items.stream()
                .filter(DatabaseConnection.class::isInstance)
                .map(DatabaseConnection.class::cast)
                .toList();
        if (connections.isEmpty()) {
            return false;
        }
        // One item is named in quotes, while several are counted, e.g. three give "3 items".
        String what = connections.size() == 1 ? "\"" + connections.get(0).getName() + "\"" : connections.size() + " items";
        if (!MessageDialogs.confirmOk(shell, "Delete", "Are you sure you want to delete " + what + "?")) {
            return false;
        }
        boolean deleted = true;
        for (DatabaseConnection connection : connections) {
            // Every item is attempted even after a failure; the result is true only if all of them
            // were deleted.
            deleted &= delete(connection);
        }
        return deleted;
    }

    /**
     * Deletes depth first: children in the same repository whose parentId is the folder's id go
     * before the folder's own file, and each folder level re-reads the repository.
     */
    private boolean delete(DatabaseConnection connection) {
        boolean deleted = true;
        if (connection.isFolder()) {
            for (DatabaseConnection child : getConnections(new GitRepository(connection.getRepository()))) {
                if (connection.getId().equals(child.getParentId())) {
                    deleted &= delete(child);
                }
            }
        }
        // The own file is deleted even when a child was not, and File.delete gives false for a
        // missing file; any such failure makes the result false.
        return fileOf(connection).delete() && deleted;
    }

    /** Asks for a new name of the connection or folder and saves it. */
    public void renameItem(Object item, IInputValidator validator) {
        // Anything other than a DatabaseConnection is ignored.
        if (!(item instanceof DatabaseConnection connection)) {
            return;
        }
        InputDialog dialog = new InputDialog(AppWindow.getShell(), "Rename", "Enter the new name", connection.getName(), validator);
        if (dialog.open() == IDialogConstants.OK_ID) {
            // The name is stored stripped of surrounding whitespace and written at once.
            connection.setName(dialog.getValue().strip());
            save(connection);
        }
    }

    /** The connections edited in this session, most recent first. */
    public List<UUID> getEditContext() {
        // A copy, so callers can't change the history.
        return new ArrayList<>(editHistory);
    }

    /** Lets the user change the connection string of the connection. */
    public boolean editConnection(UUID id, List<UUID> history) {
        DatabaseConnection connection = find(id);
        // Unknown ids and folders can't be edited and give false.
        if (connection == null || connection.isFolder()) {
            return false;
        }
        InputDialog dialog = new InputDialog(AppWindow.getShell(), "Edit " + connection.getName(),
                "Connection string", connection.getUri(),
                text -> text == null || text.isBlank() ? "The connection string must not be empty" : null);
        if (dialog.open() != IDialogConstants.OK_ID) {
            return false;
        }
        connection.setUri(dialog.getValue().strip());
        // Removing before inserting at the front keeps each id once: editing A, then B, then A
        // again leaves [A, B].
        editHistory.remove(id);
        editHistory.add(0, id);
        // The history is updated before the save, so it records the edit even when writing fails.
        return save(connection);
    }

    /** The top folder of a repository (entries without a parent lie in it). */
    public DatabaseConnection rootOf(GitRepository repository) {
        // A name-based UUID of the directory path gives the same root id for the same repository
        // on every call and in every session; the root is never written to disk.
        return new DatabaseConnection(UUID.nameUUIDFromBytes(repository.getDirectory().getPath().getBytes(StandardCharsets.UTF_8)),
                null, repository.getName(), null, true, repository.getDirectory());
    }

    /** The store view of the Git connections: names must not be blank, new entries go to the top. */
    public SettingsStore getSettingsStore() {
        return new SettingsStore() {
            @Override
            public IInputValidator getNameValidator() {
                return text -> text == null || text.isBlank() ? "The name must not be empty" : null;
            }

            @Override
            public SettingsItem getRootItem() {
                List<GitRepository> repositories = GitService.getRepositories();
                // With no repositories there is no root and null is returned; otherwise the first
                // registered repository serves as the root.
                return repositories.isEmpty() ? null : rootOf(repositories.get(0));
            }

            @Override
            public SettingsItem getRepositoryItem(ItemCount repository) {
                // Built afresh by rootOf each time, with the same id for the same directory.
                return rootOf(repository.getRepository());
            }
        };
    }
}

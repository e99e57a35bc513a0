/*
 * Keeps a process-wide list of registered repository folders and runs the git executable against
 * them. The list is loaded lazily from a roaming settings file on the first synchronized call, and
 * written back after each add or remove that changes it, so all access to the list goes through
 * the synchronized methods. Commands go through run, which prefixes git with -C and the folder,
 * merges stderr into stdout, waits at most 60 seconds and turns every outcome into an
 * OperationResult instead of throwing.
 */
package t3.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import app.explorer.tree.OperationResult;
import app.utils.AppDirectories;
import app.utils.SettingsStore;

/**
 * The local Git repositories the resource tree shows, and the Git commands run on them (through
 * the git executable). The list of repositories is kept in "git-repositories.settings".
 */
public final class GitService {

    private static final String FILE_NAME = "git-repositories.settings";
    /**
     * Shared by all callers and touched only inside synchronized methods; getRepositories hands
     * out copies, so callers cannot change it.
     */
    private static final List<GitRepository> repositories = new ArrayList<>();
    /**
     * Set before the file is read, so a missing or unreadable file is not retried on every call
     * and the list simply starts empty.
     */
    private static boolean loaded;

    private GitService() {
    }

    /** The registered repositories. */
    public static synchronized List<GitRepository> getRepositories() {
        load();
        return new ArrayList<>(repositories);
    }

    /**
     * Registers a local repository; fails when the folder is not the top of a Git work tree.
     */
    public static synchronized GitRepository addLocalRepository(File folder) {
        load();
        // Only a .git entry directly inside the folder counts, file or folder, so a subfolder of a
        // work tree is rejected; a null folder gets the same IllegalArgumentException.
        if (folder == null || !new File(folder, ".git").exists()) {
            throw new IllegalArgumentException("\"" + folder + "\" is not the top folder of a Git repository.");
        }
        GitRepository repository = new GitRepository(folder);
        // Adding a folder that is already registered returns an equal new instance and leaves the
        // settings file untouched.
        if (!repositories.contains(repository)) {
            repositories.add(repository);
            save();
        }
        return repository;
    }

    public static synchronized void removeRepository(GitRepository repository) {
        load();
        // Nothing is saved when the repository was not in the list.
        if (repositories.remove(repository)) {
            save();
        }
    }

    /** Adds the remote to the repository ("git remote add"). */
    public static OperationResult addRemote(GitRepository repository, GitRemote remote) {
        return run(repository, "remote", "add", remote.getName(), remote.getUrl());
    }

    /** Runs a git command in the repository and reports its output. */
    static OperationResult run(GitRepository repository, String... arguments) {
        List<String> command = new ArrayList<>();
        command.add("git");
        // With -C, git acts on the repository folder whatever the current directory of this
        // process is.
        command.add("-C");
        command.add(repository.getDirectory().getPath());
        command.addAll(List.of(arguments));
        try {
            // Stderr is merged into the output so a failing command's message ends up in the
            // failure result.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // After 60 seconds the process is killed and a failure naming the command is returned
            // instead of its output.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return OperationResult.failure("git " + String.join(" ", arguments) + " did not finish in time.");
            }
            // The output is read only after the process has ended, decoded as UTF-8 and stripped;
            // any non-zero exit code turns git's message into the failure text.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            return process.exitValue() == 0 ? OperationResult.success(output) : OperationResult.failure(output);
        } catch (IOException e) {
            return OperationResult.failure("Git could not be run: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return OperationResult.failure("Interrupted");
        }
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        // A null path means no roaming folder is available; the list then lives in memory only and
        // changes are never persisted.
        Path file = AppDirectories.resolveRoamingFile(FILE_NAME);
        Map<?, ?> settings = file == null ? null : SettingsStore.getInstance().load(file);
        // Only a list under REPOSITORIES is read, each entry turned into a path with
        // String.valueOf; any other shape leaves the list empty.
        if (settings != null && settings.get("REPOSITORIES") instanceof List<?> paths) {
            paths.forEach(path -> repositories.add(new GitRepository(new File(String.valueOf(path)))));
        }
    }

    private static void save() {
        Path file = AppDirectories.resolveRoamingFile(FILE_NAME);
        if (file == null) {
            return;
        }
        Map<String, Object> settings = new HashMap<>();
        settings.put("VERSION", 1);
        // Paths are stored as absolute strings beside a VERSION of 1; a failed save is only
        // logged, so the file can lag behind the in-memory list until a later save succeeds.
        settings.put("REPOSITORIES", new ArrayList<>(repositories.stream().map(r -> r.getDirectory().getPath()).toList()));
        if (!SettingsStore.getInstance().save(file, settings)) {
            Logger.warn("The list of Git repositories could not be saved");
        }
    }
}

package t3.utils.cleanup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import app.utils.AppRuntime;

/**
 * Removes the bundled third-party tools (home/third-party/&lt;version&gt;) that earlier versions of
 * the program unpacked; the running version's folder is kept.
 */
public final class BundleCleaner {

    static final String THIRD_PARTY = "third-party";

    private BundleCleaner() {
    }

    public static Runnable createTask() {
        return BundleCleaner::clean;
    }

    static void clean() {
        Path home = AppDirectories.getHomeDir();
        if (home == null) {
            return;
        }
        Path bundles = home.resolve(THIRD_PARTY);
        if (!Files.isDirectory(bundles)) {
            return;
        }
        String current = AppRuntime.getInstallation().getVersionString();
        try (Stream<Path> versions = Files.list(bundles)) {
            versions.filter(Files::isDirectory)
                    .filter(dir -> !dir.getFileName().toString().equals(current))
                    .forEach(BundleCleaner::delete);
        } catch (IOException e) {
            Logger.error(e, "Could not list {}", bundles);
        }
    }

    private static void delete(Path dir) {
        Logger.info("Removing old bundle {}", dir);
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    Logger.warn(e, "Could not delete {}", path);
                }
            });
        } catch (IOException e) {
            Logger.error(e, "Could not remove {}", dir);
        }
    }
}

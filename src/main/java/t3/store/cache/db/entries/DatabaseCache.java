/*
 * Locates, lists and deletes the cache files under one root folder, which CacheKey paths and
 * CacheManager reads build on. Every listing walks the whole tree. Deletions only log their
 * failures, so none of these methods throws.
 */
package t3.store.cache.db.entries;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;

/**
 * The cached metadata of databases (collections and their details), one encrypted file per
 * database of a connection in the app data folder (see {@link CacheKey}).
 */
public final class DatabaseCache {

    static final String FOLDER = "db-cache";
    static final String SUFFIX = ".cache";

    private DatabaseCache() {
    }

    /**
     * The folder holding all database caches.
     */
    public static Path folder() {
        Path appData = AppDirectories.getAppDataDir();
        // Falls back to the system temp directory when no app data folder is known.
        return (appData != null ? appData : Paths.get(System.getProperty("java.io.tmpdir"))).resolve(FOLDER);
    }

    static String fileName(String databaseName) {
        // URL-encoding turns any database name into a single file-name segment; remove relies on
        // this same encoding to match files.
        return URLEncoder.encode(databaseName, StandardCharsets.UTF_8) + SUFFIX;
    }

    /**
     * Every cache file.
     */
    public static List<Path> files() {
        Path folder = folder();
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        // The try block closes the walk, so toList must collect inside it; the walk is recursive
        // and picks up files in every connection folder.
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).filter(f -> f.getFileName().toString().endsWith(SUFFIX)).toList();
        } catch (IOException e) {
            Logger.error(e, "The database cache can't be listed");
            return List.of();
        }
    }

    /**
     * Removes the cache of every database with this name (on all connections).
     */
    public static void remove(String databaseName) {
        String name = fileName(databaseName);
        for (Path file : files()) {
            // Compared by file name only, so the same database name matches on every connection.
            if (file.getFileName().toString().equals(name)) {
                delete(file);
            }
        }
    }

    /**
     * Removes all database caches.
     */
    public static void clear() {
        Path folder = folder();
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse order puts each path before its parent, so files and subfolders are deleted
            // before the folders that hold them, and the root folder goes last; in natural order
            // the non-empty folders would fail to delete.
            paths.sorted(Comparator.reverseOrder()).forEach(DatabaseCache::delete);
        } catch (IOException e) {
            Logger.error(e, "The database cache can't be cleared");
        }
    }

    private static void delete(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            Logger.error(e, "Could not delete {}", path);
        }
    }
}

/*
 * Implements LicenseStore with one UTF-8 file per name, inside a folder chosen from the app data
 * directory and the edition's software id. Every name is checked before a path is built from it.
 * Reads turn every problem into null, and writes go through a temporary file.
 */
package t3.common.license.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import app.utils.Edition;

/**
 * Keeps licence values as files in the app data folder, one folder per edition
 * (license/&lt;software id&gt;/&lt;name&gt;).
 */
public class FileLicenseStore implements LicenseStore {

    private final Path directory;

    public FileLicenseStore(Edition edition) {
        Path appData = AppDirectories.getAppDataDir();
        if (appData == null) {
            // Without an app data directory, the app's folder name under the user's home directory
            // is used instead.
            appData = Paths.get(System.getProperty("user.home"), AppDirectories.appDirName);
        }
        this.directory = appData.resolve("license").resolve(String.valueOf(edition.getSoftwareId()));
    }

    private Path file(String name) {
        // Names are used as file names, so only a plain name is accepted.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new IllegalArgumentException("Invalid licence store name: " + name);
        }
        return directory.resolve(name);
    }

    @Override
    public String read(String name) {
        Path file = file(name);
        // A missing file, or a directory with that name, reads as nothing stored.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.warn(e, "Licence store file {} can't be read", file);
            return null;
        }
    }

    @Override
    public void write(String name, String value) throws IOException {
        // Creates the folder chain on the first write; reads need no folder.
        Files.createDirectories(directory);
        Path file = file(name);
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // The value is first written in full to a sibling ".tmp" file, then moved over the target,
        // replacing any earlier value.
        Files.writeString(tmp, value, StandardCharsets.UTF_8);
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void delete(String name) throws IOException {
        Files.deleteIfExists(file(name));
    }

    @Override
    public String toString() {
        return "FileLicenseStore[" + directory + "]";
    }
}

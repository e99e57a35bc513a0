package t3.utils.io.paths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Prepares the files that jobs write their output to.
 */
public final class OutputPaths {

    private OutputPaths() {
    }

    /**
     * Makes the file's folder when missing and returns the absolute, normalised path.
     *
     * @throws UncheckedIOException when the folder can't be made
     */
    public static Path prepare(Path target) {
        Path path = target.toAbsolutePath().normalize();
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the folder of " + path, e);
        }
        return path;
    }
}

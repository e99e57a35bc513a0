package t3.utils.export;

import java.nio.file.Path;

/**
 * An export written to a file.
 *
 * @param filePath the file, or null while none is chosen
 */
public record FileTarget(Path filePath) implements ImportDialog {
}

/*
 * Groups the file operations the program needs behind one interface, so ServiceLocator can hand
 * out another implementation.
 */
package app.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Date;

public interface FileAccess {
    Path createDirectories(Path dir) throws IOException;

    boolean exists(File file);

    String readText(File file, Charset charset) throws IOException;

    void writeBytes(File file, byte[] bytes) throws IOException;

    Date lastModified(File file);
}

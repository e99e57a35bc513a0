/*
 * Implements FileAccess with java.nio Files, java.io.File and Commons IO. Most methods delegate
 * directly, while writeBytes replaces a file by writing a temporary sibling, moving the old file
 * aside and then moving the temporary file into place.
 */
package app.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class NioFileAccess implements FileAccess {
    @Override
    public Path createDirectories(Path dir) throws IOException {
        return Files.createDirectories(dir);
    }

    @Override
    public boolean exists(File file) {
        return file.exists();
    }

    @Override
    public String readText(File file, Charset charset) throws IOException {
        return FileUtils.readFileToString(file, charset);
    }

    @Override
    public void writeBytes(File file, byte[] bytes) throws IOException {
        // A random suffix keeps the temporary and backup names apart from existing files and from
        // another write to the same target.
        String suffix = UUID.randomUUID().toString();
        File backupFile = new File(file.getAbsolutePath() + "." + suffix + ".backup");
        File tempFile = new File(file.getAbsolutePath() + "." + suffix + ".tmp");
        try {
            boolean fileExists = file.exists();
            // A file under 10,000,000 bytes with identical content is not rewritten; only its
            // modified time is refreshed. A larger file is always rewritten without comparing.
            if (fileExists && file.length() < 10 * 1000000 && Arrays.equals(FileUtils.readFileToByteArray(file), bytes)) {
                Files.setLastModifiedTime(file.toPath(), FileTime.from(Instant.now()));
            } else {
                FileUtils.deleteQuietly(tempFile);
                FileUtils.deleteQuietly(backupFile);
                FileUtils.writeByteArrayToFile(tempFile, bytes);
                if (file.exists()) {
                    FileUtils.moveFile(file, backupFile);
                }
                try {
                    FileUtils.moveFile(tempFile, file);
                } catch (IOException moveException) {
                    FileUtils.deleteQuietly(file);
                    FileUtils.moveFile(backupFile, file);
                    throw moveException;
                }
            }
        } finally {
            // Leftover temporary and backup files are removed on every path, so after a successful
            // swap the old content is gone.
            FileUtils.deleteQuietly(tempFile);
            FileUtils.deleteQuietly(backupFile);
        }
    }

    @Override
    public Date lastModified(File file) {
        if (file == null) {
            // A null file yields the epoch instead of throwing, as a missing file does, since
            // File.lastModified returns 0 for it.
            return Date.from(Instant.EPOCH);
        }
        return new Date(file.lastModified());
    }
}

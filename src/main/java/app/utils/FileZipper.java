/*
 * Writes a zip archive at targetFile that holds one entry, named entryName, with the contents of
 * sourceFile.
 */
package app.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class FileZipper {

	public static Path zipSingleFile(Path targetFile, File sourceFile, String entryName) throws IOException {
        // newOutputStream creates targetFile or truncates it. Closing the zip stream at the end of
        // the try block finishes the archive.
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(targetFile)))) {
            ZipEntry entry = new ZipEntry(entryName);
            zos.putNextEntry(entry);
            try (FileInputStream in = new FileInputStream(sourceFile)) {
                // The whole source is read into memory as UTF-8 text and written back as UTF-8, so
                // bytes that are not valid UTF-8 are replaced rather than copied as they are.
                IOUtils.write(IOUtils.toString(in, StandardCharsets.UTF_8), zos, StandardCharsets.UTF_8);
            }
            zos.closeEntry();
            zos.flush();
        }
        return targetFile;
    }

}

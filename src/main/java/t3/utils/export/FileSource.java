/*
 * Opens a file as the text of an import and saves itself as a small map of type and path.
 * openReader picks how to read by the lower-cased file name: a zip archive becomes one stream of
 * all its file entries, a .gz file is gunzipped, and anything else is read as is. All text is
 * decoded as UTF-8.
 */
package t3.utils.export;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An import source read from a file. Gzip files (.gz) are unpacked on the fly; a zip archive is
 * read entry after entry, as one text.
 */
public class FileSource extends ImportSource {

    /**
     * Written under TYPE_KEY by toMap, so ImportSource.fromMap can tell a file source from a
     * clipboard source.
     */
    static final String TYPE = "file";

    private final Path path;

    private FileSource(Path path) {
        this.path = path;
    }

    public static FileSource fromPath(Path path) {
        return new FileSource(path);
    }

    /**
     * Reads back the "path" string that toMap stores.
     */
    static FileSource read(Map map) {
        return new FileSource(Paths.get((String) map.get("path")));
    }

    public Path getPath() {
        return path;
    }

    @Override
    public Reader openReader() throws IOException {
        // Lower-cased so ".ZIP" and ".GZ" match too; ".zip" is tested first, so "dump.zip" is read
        // as an archive while "dump.json.gz" is gunzipped.
        String name = path.getFileName().toString().toLowerCase();
        if (name.endsWith(".zip")) {
            // The archive stays open after this method returns and is closed only by the close
            // override below, so the caller must close the reader.
            ZipFile zip = new ZipFile(path.toFile());
            List<InputStream> parts = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Directory entries carry no data and are skipped.
                if (!entry.isDirectory()) {
                    parts.add(zip.getInputStream(entry));
                    // A newline after each entry keeps the last line of one entry from running
                    // into the first line of the next when an entry does not end with a newline.
                    parts.add(new java.io.ByteArrayInputStream(new byte[] {'\n'}));
                }
            }
            // Entries are read in the order the archive lists them, one after another.
            InputStream all = new SequenceInputStream(Collections.enumeration(parts)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    zip.close();
                }
            };
            return new InputStreamReader(all, StandardCharsets.UTF_8);
        }
        // The gzip stream, when used, wraps the buffered file stream, so closing the reader closes
        // the file as well.
        InputStream in = new BufferedInputStream(Files.newInputStream(path));
        if (name.endsWith(".gz")) {
            in = new GZIPInputStream(in);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        map.put(TYPE_KEY, TYPE);
        map.put("path", path.toString());
        return map;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}

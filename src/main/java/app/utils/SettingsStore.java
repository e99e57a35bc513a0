/*
 * Saves and loads a settings map as XStream XML in UTF-16, stored as one named entry inside a zip
 * file. getInstance lazily creates one shared store with a fixed entry name; other instances can
 * use other entry names. save and load log failures and report them as false or null instead of
 * throwing.
 */
package app.utils;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.pmw.tinylog.Logger;

public class SettingsStore {

    /**
     * UTF-16 writes a byte-order mark and also reads it back; save and load must use the same
     * charset.
     */
    private final Charset charset = StandardCharsets.UTF_16;
    private final XStream xstream = XmlSerializers.createXStream();
    private final String entryName;
    private static SettingsStore instance;

    public SettingsStore(String entryName) {
        this.entryName = entryName;
    }

    /**
     * The first call creates the shared instance, and later calls return that same object.
     */
    public static SettingsStore getInstance() {
        if(instance == null) {
            instance = new SettingsStore("3t.settings");
        }
        return instance;
    }

    public boolean save(Path targetFile, Map settings) {
        // If closing the writer or zip stream fails after return true, the catch still runs and
        // false is returned. So true means the archive was fully written.
        try (
                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(targetFile)));
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(zos, charset))) {
            ZipEntry entry = new ZipEntry(entryName);
            // The entry is opened before any XML is written, so all output lands inside it.
            zos.putNextEntry(entry);
            xstream.toXML(settings, bw);
            return true;
        } catch (Exception e) {
            Logger.error("Could not write settings to file " + targetFile);
            Logger.error(e);
        }
        return false;
    }

    public Map load(Path sourceFile) {
        // A missing file gives null without logging; callers can't tell it apart from a failed
        // read.
        if (!Files.exists(sourceFile)) return null;

        try (
                ZipFile zipFile = new ZipFile(sourceFile.toFile());
                BufferedReader br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipFile.getEntry(entryName)), charset))) {
            // A root object that is not a Map throws ClassCastException, which is also caught,
            // logged and turned into null.
            return (Map) xstream.fromXML(br);
        } catch (Exception e) {
            Logger.error("Could not read settings from " + sourceFile);
            Logger.error(e);
        }
        return null;
    }
}

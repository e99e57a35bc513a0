package t3.utils.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

/**
 * Issue 26, job 5: Help > Import Settings (SettingsImporter) takes another installation's settings
 * over, but keeps this installation's identity; a file that is no settings file changes nothing.
 */
class SettingsImportTest {

    @Test
    void importTakesTheSettingsButKeepsTheIdentity(@TempDir Path dir) throws IOException {
        AppSettings other = new AppSettings(dir.resolve("other/app-settings.json"), new JsonObject());
        other.setTheme("dark");
        other.setMode(CollectionOpenMode.SQL);
        other.setAppIdentifier("other-installation");
        other.save();

        AppSettings mine = new AppSettings(dir.resolve("mine/app-settings.json"), new JsonObject());
        mine.setAppIdentifier("this-installation");
        mine.importFrom(dir.resolve("other/app-settings.json"));

        assertEquals("dark", mine.getTheme());
        assertEquals(CollectionOpenMode.SQL, mine.getMode());
        assertEquals("this-installation", mine.getAppIdentifier());

        Path notSettings = Files.writeString(dir.resolve("list.json"), "[1, 2]");
        assertThrows(IOException.class, () -> mine.importFrom(notSettings));
        assertEquals("dark", mine.getTheme(), "nothing changed");
    }
}

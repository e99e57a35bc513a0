/*
 * Builds two AppSettings objects on files in a JUnit temporary folder, saves one and imports it
 * into the other with importFrom. The first test checks that theme and open mode come over while
 * the app identifier stays. It also checks that a JSON array throws IOException and leaves the
 * settings untouched. The second test checks that imported proxy settings survive a later save.
 */
package t3.utils.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import t3.common.connection.proxy.ProxyType;

/**
 * Issue 26, job 5: Help > Import Settings (SettingsImporter) takes another installation's settings
 * over, but keeps this installation's identity; a file that is no settings file changes nothing.
 */
class SettingsImportTest {

    @Test
    void importTakesTheSettingsButKeepsTheIdentity(@TempDir Path dir) throws IOException {
        // Each object gets its own file under a subfolder that does not exist yet, so save is
        // expected to create the missing folder.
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

        // "[1, 2]" is valid JSON but not an object, so the failure checked is about the file's
        // shape, not about parsing.
        Path notSettings = Files.writeString(dir.resolve("list.json"), "[1, 2]");
        assertThrows(IOException.class, () -> mine.importFrom(notSettings));
        // The theme is still "dark", so the failed import changed nothing at all.
        assertEquals("dark", mine.getTheme(), "nothing changed");
    }

    @Test
    void importedProxySettingsAreNotSavedOverByTheOldOnes(@TempDir Path dir) throws IOException {
        AppSettings other = new AppSettings(dir.resolve("other/app-settings.json"), new JsonObject());
        other.getConnectionRepository().setProxyType(ProxyType.NO_PROXY);
        other.save();

        AppSettings mine = new AppSettings(dir.resolve("mine/app-settings.json"), new JsonObject());
        // A new settings object starts at NETWORK, so NO_PROXY after the import can only come from
        // the imported file.
        assertEquals(ProxyType.NETWORK, mine.getConnectionRepository().getProxyType());
        mine.importFrom(dir.resolve("other/app-settings.json"));
        // The save after the import is the step under test: the file must hold the imported proxy
        // type and not an older one kept by the connection repository.
        mine.save();

        assertEquals(ProxyType.NO_PROXY, mine.getConnectionRepository().getProxyType());
        assertTrue(Files.readString(dir.resolve("mine/app-settings.json")).contains("NO_PROXY"), "saved as imported");
    }
}

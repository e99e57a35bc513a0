/*
 * Persists one AuthToken as text: JSON via Gson, encrypted with CryptoKey.current(), then Base64.
 * load reverses these steps, save overwrites the whole file and clear deletes it; all three are
 * synchronized on the instance and log failures instead of throwing.
 */
package t3.access.settings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;

import app.utils.AppDirectories;
import t3.common.auth.model.AuthToken;
import t3.utils.crypto.CryptoKey;

/**
 * Keeps the Access Manager session token between runs: a JSON copy of the token, encrypted with the
 * current CryptoKey, in the application data folder.
 */
public final class TokenStore {

    static final String FILE_NAME = "access-session.dat"; //$NON-NLS-1$

    private static final Gson GSON = new Gson();
    /**
     * The shared instance has no fixed path and resolves the app data file on each call.
     */
    private static final TokenStore INSTANCE = new TokenStore(null);

    private final Path file;

    /**
     * A non-null path replaces the default file for this instance.
     */
    TokenStore(Path file) {
        this.file = file;
    }

    public static TokenStore getInstance() {
        return INSTANCE;
    }

    private Path file() {
        return file != null ? file : AppDirectories.resolveAppDataFile(FILE_NAME);
    }

    /**
     * The stored token; empty when none is stored or it can't be read.
     */
    public synchronized Optional<AuthToken> load() {
        Path path = file();
        if (path == null || !Files.isRegularFile(path)) {
            return Optional.empty();
        }
        try {
            // Trimming drops surrounding whitespace, such as a trailing newline, that would
            // otherwise fail Base64 decoding.
            byte[] sealed = Base64.getDecoder().decode(Files.readString(path).trim());
            String json = new String(CryptoKey.current().decrypt(sealed), StandardCharsets.UTF_8);
            // Any failure on the way, such as bad Base64 or a decryption error, yields empty; JSON
            // that Gson maps to null also yields empty through ofNullable.
            return Optional.ofNullable(GSON.fromJson(json, AuthToken.class));
        } catch (Exception e) {
            Logger.warn(e, "The stored Access Manager session can't be read");
            return Optional.empty();
        }
    }

    public synchronized void save(AuthToken token) {
        Path path = file();
        // A null token is ignored and leaves any stored token in place; clear() is what removes
        // it.
        if (path == null || token == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            byte[] sealed = CryptoKey.current().encrypt(GSON.toJson(token).getBytes(StandardCharsets.UTF_8));
            Files.writeString(path, Base64.getEncoder().encodeToString(sealed));
        } catch (Exception e) {
            Logger.error(e, "The Access Manager session can't be stored");
        }
    }

    public synchronized void clear() {
        Path path = file();
        if (path == null) {
            return;
        }
        try {
            // No error when the file is already gone.
            Files.deleteIfExists(path);
        } catch (Exception e) {
            Logger.error(e, "The stored Access Manager session can't be removed");
        }
    }
}

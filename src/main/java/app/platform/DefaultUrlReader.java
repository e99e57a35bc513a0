/*
 * Fetches the whole body of a URL as UTF-8 text, giving up when connecting or reading takes longer
 * than the timeout below.
 */
package app.platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a URL with java.net, as UTF-8 text, with 10 s connect and read timeouts.
 */
public class DefaultUrlReader implements UrlReader {

    /**
     * In milliseconds, applied to connecting and to each read on its own, so a slow body can take
     * longer in total.
     */
    static final int TIMEOUT_MS = 10_000;

    @Override
    public String readUrl(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

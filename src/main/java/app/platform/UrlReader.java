/*
 * Reads a URL's content as text; replaceable through ServiceLocator.
 */
package app.platform;

import java.io.IOException;
import java.net.URL;

public interface UrlReader {
    String readUrl(URL url) throws IOException;
}

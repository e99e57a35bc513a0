/*
 * Finds where a class was loaded from and, when that is a jar file on disk, opens it. getMarkerUrl
 * gives the location, isJar tells whether it is an existing .jar file, and openJar opens it.
 * Callers use them in that order.
 */
package t3.common.core.jar;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.JarFile;

/**
 * Finds and opens the jar that a class was loaded from.
 */
public final class JarUtils {
    private JarUtils() {
    }

    /**
     * The location (jar file or class folder) the marker class was loaded from, or null when
     * unknown.
     */
    public static URL getMarkerUrl(Class markerClass) throws MalformedURLException {
        // The protection domain's code source is used whenever it carries a location.
        final CodeSource source = markerClass.getProtectionDomain().getCodeSource();
        if (source != null && source.getLocation() != null) {
            return source.getLocation();
        }
        // No code source: derive the location from the class file's own URL.
        final String resource = markerClass.getName().replace('.', '/') + ".class";
        // Classes from the bootstrap loader have a null class loader, so no resource lookup is
        // possible and null is returned.
        final URL classUrl = markerClass.getClassLoader() == null ? null : markerClass.getClassLoader().getResource(resource);
        if (classUrl == null) {
            return null;
        }
        final String external = classUrl.toExternalForm();
        // Example: jar:file:/app/lib/a.jar!/t3/X.class gives file:/app/lib/a.jar, by cutting off
        // the jar: prefix and everything from !/ onward.
        if (external.startsWith("jar:")) {
            return new URL(external.substring(4, external.indexOf("!/")));
        }
        // For a class folder, the relative class path is cut off the end:
        // file:/app/classes/t3/X.class minus t3/X.class gives file:/app/classes/.
        return new URL(external.substring(0, external.length() - resource.length()));
    }

    /**
     * True when the URL names a jar file that exists.
     */
    public static boolean isJar(URL url) {
        // Only file: URLs are checked. A URL that can't become a File yields false instead of
        // throwing.
        if (url == null || !"file".equals(url.getProtocol())) {
            return false;
        }
        try {
            final File file = new File(url.toURI());
            // The suffix test ignores letter case, so APP.JAR counts.
            return file.isFile() && file.getName().toLowerCase().endsWith(".jar");
        } catch (URISyntaxException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Opens the jar file the URL names; the caller closes it.
     */
    public static JarFile openJar(URL url) throws IOException {
        try {
            return new JarFile(new File(url.toURI()));
        } catch (URISyntaxException e) {
            throw new IOException("Not a jar file location: " + url, e);
        }
    }
}

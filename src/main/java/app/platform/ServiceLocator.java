/*
 * Holds process-wide static Platform, FileAccess and UrlReader instances. They are filled with
 * defaults when the class is initialized, and any of them can be replaced by its setter.
 */
package app.platform;

public class ServiceLocator {
    private static Platform platform;
    private static FileAccess files;
    private static UrlReader urlReader;

    static {
        // initDefaults can be called again to restore all three defaults after setters replaced
        // them.
        initDefaults();
    }

    public static Platform getPlatform() {
        return platform;
    }

    public static FileAccess getFiles() {
        return files;
    }

    public static UrlReader getUrlReader() {
        return urlReader;
    }

    /**
     * Each setter changes what every later getter call returns process-wide; a null is stored as
     * given.
     */
    public static void setPlatform(Platform platform) {
        ServiceLocator.platform = platform;
    }

    public static void setFiles(FileAccess files) {
        ServiceLocator.files = files;
    }

    public static void setUrlReader(UrlReader urlReader) {
        ServiceLocator.urlReader = urlReader;
    }

    public static void initDefaults() {
        platform = new DefaultPlatform();
        files = new NioFileAccess();
        urlReader = new DefaultUrlReader();
    }
}

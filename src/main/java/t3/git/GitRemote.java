/*
 * Holds a fixed name and URL for a Git remote; the one-argument constructor fills the name with
 * DEFAULT_NAME, and neither value is checked for null or emptiness.
 */
package t3.git;

/**
 * A remote of a Git repository: its name ("origin" unless given) and URL.
 */
public final class GitRemote {

    public static final String DEFAULT_NAME = "origin";

    private final String name;
    private final String url;

    public GitRemote(String url) {
        this(DEFAULT_NAME, url);
    }

    public GitRemote(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}

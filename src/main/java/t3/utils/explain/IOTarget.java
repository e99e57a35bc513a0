/*
 * Base for the sources an explained query read from, holding a name, a count and a time.
 * Subclasses supply the label and the class-path location of their help text, which
 * getDocumentation loads again on each call.
 */
package t3.utils.explain;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.pmw.tinylog.Logger;

/**
 * Something an explained query read from (a collection or an index): its name, how many documents or keys
 * it read and in what time, with a help text kept as a resource.
 */
public abstract class IOTarget {

    private final String target;
    private final long count;
    private final long time;

    protected IOTarget(String target, long count, long time) {
        this.target = target;
        this.count = count;
        this.time = time;
    }

    /** The kind of target shown to the user ("Collection", "Index"). */
    public abstract String getType();

    /** The class-path location of the help text. */
    protected abstract String getDocumentPath();

    public String getTarget() {
        return target;
    }

    /** Documents or keys read. */
    public long getCount() {
        return count;
    }

    /** Milliseconds spent reading. */
    public long getTime() {
        return time;
    }

    /** The help text for this kind of target, empty when the resource is missing. */
    public String getDocumentation() {
        // Resolves through the class loader, so the path is relative to the class-path root with
        // no leading slash; a null stream is allowed by try-with-resources.
        try (InputStream in = IOTarget.class.getClassLoader().getResourceAsStream(getDocumentPath())) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read errors are logged and turned into empty text, so the help area simply stays
            // blank.
            Logger.warn(e, "Cannot read " + getDocumentPath());
            return "";
        }
    }

    @Override
    public String toString() {
        return getType() + " " + target + ": " + count + " read in " + time + " ms";
    }
}

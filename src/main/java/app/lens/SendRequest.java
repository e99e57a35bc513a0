/*
 * Checks a configured task server address once, in the constructor. It keeps either the task
 * endpoint URI or a user-facing reason, and exactly one of the two is non-null. The other methods
 * only read that outcome and the stripped address.
 */
package app.lens;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The task server a task is sent to, from the base URL the user configured: the task API
 * endpoint ({@code {base}/task-api/tasks}) or why the address can't be used.
 */
final class SendRequest
{
    static final String TASK_PATH = "/task-api/tasks";
    static final String MISSING_ADDRESS_MESSAGE = "No task server address is set. Add it in the preferences.";

    private final String baseUrl;
    private final URI taskUri;
    private final String invalidReason;

    SendRequest(String baseUrl)
    {
        // strip trims whitespace and leaves null as null, which the blank check then treats as a
        // missing address.
        this.baseUrl = StringUtils.strip(baseUrl);
        URI uri = null;
        String reason = null;
        if (StringUtils.isBlank(this.baseUrl))
        {
            reason = MISSING_ADDRESS_MESSAGE;
        }
        else
        {
            try
            {
                // Only one trailing slash is removed, so a base ending in / does not produce a
                // doubled slash before the task path.
                URI base = new URI(StringUtils.removeEnd(this.baseUrl, "/"));
                String scheme = base.getScheme() == null ? "" : base.getScheme().toLowerCase();
                if (!scheme.equals("http") && !scheme.equals("https"))
                {
                    reason = "The task server address " + this.baseUrl + " must start with https:// or http://.";
                }
                else if (StringUtils.isBlank(base.getHost()))
                {
                    reason = "The task server address " + this.baseUrl + " has no host name.";
                }
                else
                {
                    uri = URI.create(base + TASK_PATH);
                }
            }
            catch (URISyntaxException e)
            {
                reason = "The task server address " + this.baseUrl + " is not a valid URL.";
            }
        }
        this.taskUri = uri;
        this.invalidReason = reason;
    }

    /** The task endpoint, or empty when the address is not usable. */
    Optional<URI> taskUri()
    {
        return Optional.ofNullable(taskUri);
    }

    /** Why the address is not usable; null when it is. */
    String invalidReason()
    {
        return invalidReason;
    }

    /** True when the address uses plain http. */
    boolean isPlainHttp()
    {
        return StringUtils.startsWithIgnoreCase(baseUrl, "http://");
    }

    /** The address as the user entered it, for messages. */
    String displayAddress()
    {
        return StringUtils.defaultIfBlank(baseUrl, "(no address)");
    }
}

/*
 * Provides the one event instance used for update downloads; the constructor is private, so
 * DEFAULT is the only instance and all callers share it.
 */
package t3.eldanex.gui.analytics;

/**
 * An analytics event sent when the user chooses to download an application update.
 */
public final class CopyMode
{
	private static final CopyMode DEFAULT = new CopyMode("update_download_started");

	private final String name;

	private CopyMode(String name)
	{
		this.name = name;
	}

	/**
	 * The event for a user-started update download.
	 */
	public static CopyMode getDefault()
	{
		return DEFAULT;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		// Returning the name makes the event print as its name in logs and string concatenation.
		return name;
	}
}

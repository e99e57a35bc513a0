package app.lens;

/**
 * The rejection messages for one side (source or target) of a comparison sent to 3T Lens.
 */
final class ShellOwnership
{
	private final String unmanagedMessage;
	private final String missingMessage;

	ShellOwnership(String unmanagedMessage, String missingMessage)
	{
		this.unmanagedMessage = unmanagedMessage;
		this.missingMessage = missingMessage;
	}

	/**
	 * For an endpoint on a connection 3T Lens doesn't manage.
	 */
	String getUnmanagedMessage()
	{
		return unmanagedMessage;
	}

	/**
	 * For an endpoint without a database or collection.
	 */
	String getMissingMessage()
	{
		return missingMessage;
	}
}

/*
 * Immutable pair of rejection texts for one side of a comparison. Both are set in the constructor
 * and returned unchanged, so each side carries its own wording.
 */
package app.lens;

/**
 * The rejection messages for one side (source or target) of a comparison sent to the task server.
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
	 * For an endpoint on a connection the task server doesn't manage.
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

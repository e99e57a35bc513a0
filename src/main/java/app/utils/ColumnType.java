/*
 * Three-state value of a check box, with helpers to build one from a Boolean, fold child states
 * into a parent state with and, and turn it back into a Boolean.
 */
package app.utils;

/**
 * State of a three-way check box: checked, unchecked, or grayed when its children are mixed.
 */
public enum ColumnType
{
	TRUE,
	FALSE,
	MIDDLE;

	public static ColumnType fromBoolean(Boolean value)
	{
		return Boolean.TRUE.equals(value) ? TRUE : FALSE;
	}

	/**
	 * Combines a child state into an aggregate; a null aggregate (no child seen yet) takes the child's state, and
	 * differing states give MIDDLE.
	 */
	public static ColumnType and(ColumnType state, ColumnType sum)
	{
		if (sum == null)
			return state;
		if (state == null)
			return sum;
		// Folding TRUE then TRUE gives TRUE; a further FALSE gives MIDDLE, and MIDDLE then stays
		// MIDDLE whatever follows.
		return state == sum ? state : MIDDLE;
	}

	/**
	 * True only for a checked box; unchecked and mixed give false.
	 */
	public boolean toBoolean()
	{
		return this == TRUE;
	}
}

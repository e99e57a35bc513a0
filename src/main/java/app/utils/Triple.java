/*
 * Holds three values in public final fields that callers read directly, with no getters.
 */
package app.utils;

/**
 * Three values kept together, e.g. the id, database and collection a reference points to.
 */
public class Triple<A, B, C>
{
	public final A first;
	public final B second;
	public final C third;

	public Triple(A first, B second, C third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public String toString()
	{
		// Each value goes through string concatenation, so a null field prints as "null", e.g. (1,
		// null, x).
		return "(" + first + ", " + second + ", " + third + ")";
	}
}

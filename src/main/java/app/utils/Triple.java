package app.utils;

/**
 * Three values kept together, e.g. the id, database and collection a reference points to.
 */
public class Triple
{
	public final Object first;
	public final Object second;
	public final Object third;

	public Triple(Object first, Object second, Object third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public String toString()
	{
		return "(" + first + ", " + second + ", " + third + ")";
	}
}

/*
 * Converts a done/total pair into a whole percentage clamped to 0..100.
 */
package app.utils;

/**
 * Whole percentages of progress.
 */
public final class Percent
{
	private Percent()
	{
	}

	/** done out of total as 0..100; 0 when the total is unknown (0 or less). */
	public static int of(long done, long total)
	{
		if (total <= 0)
			return 0;
		// Integer division truncates: 3 of 8 gives 300 / 8 = 37; 12 of 10 gives 120, which is
		// clamped to 100, and a negative done is clamped to 0.
		long percent = done * 100 / total;
		return (int) Math.max(0, Math.min(100, percent));
	}
}

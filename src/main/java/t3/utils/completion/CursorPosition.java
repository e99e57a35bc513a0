package t3.utils.completion;

/**
 * Tells ParseUtils.contextAt whether to match the cursor exactly or take the nearest context to
 * its left.
 */
public enum CursorPosition {
	ClosestToTheLeft,
	
	ExactPosition
}
